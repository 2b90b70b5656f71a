/*
 * Maps a base directory, taken from SystemGlobals, to a tree of category folders and reads,
 * writes, lists, zips and deletes files inside it. The save methods choose a shared or per-user
 * folder under the web directory. They then hand off to storeStreamWithChecksum, which copies the
 * stream while computing a CRC32 and, when clustering is enabled, publishes the base-relative name
 * and checksum through ClusterCacheManager; deleteFile and writeFileContent notify the cluster the
 * same way. FileEntry paths are relative to the base directory and are resolved against it on
 * every read, write or delete. Many folder helpers create missing directories as a side effect, so
 * even existence checks can create folders.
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
 * File system persistence utility.
 */
public class FileStore {

	private static final String SLASH = "/";
	/**
	 * Shared by every static method here for debug and warning output; the logger name is a
	 * decoded string.
	 */
	protected final static Logger log = Logger.getLogger(StringDecoder.StringDecoder.decode(2845));

	public final static String XLS_EXTENSION = "xls";
	public final static String PDF_TYPE = "pdf";
	public final static String HTML_TYPE = "html";
	public final static String ZIP_TYPE = "zip";
	public final static String XML_EXTENSION = ".xml";
	public final static String ZIP_EXTENSION = ".zip";
	public final static String TXT_EXTENSION = ".txt";
	public final static String CSV_EXTENSION = ".csv";
	public final static String SAV_EXTENSION = ".sav";
	public final static String TMP_EXTENSION = ".tmp";
	public final static String PDF_EXTENSION = ".pdf";
	public static final String PROPERTIES_EXTENSION = ".properties";
	
	public final static String TEMPLATE_DIR = "template";
	public final static String REPORT_DIR = "report";
	public final static String REPORT_PORTAL_DIR = "report_portal";
	public final static String POLL_DIR = "poll";
	public final static String SURVEY_DIR = "survey";
	public final static String REPORTS_FILES_DIR = "reports/files";
	public final static String HTML_DIR = "html";
	public final static String PDF_DIR = "pdf";
	public final static String EXCEL_DIR = "excel";
	public final static String RAW_DATA_DIR = "raw_data";
	public final static String SPSS_DIR = "spss";
	public final static String TEMPLATE_TYPE = "template";

	public final static String CSS_DIR = "css";
	public final static String COMMON_DIR = "common";
	public static final String WEB_INF_DIR = "WEB-INF";
	public static final String CLASSES_DIR = "classes";
	public final static String I18N_DIR = "i18n";

	public final static String FILE_DIR = "file";
	public final static String UPLOAD_DIR = "upload";
	public final static String IMAGES_DIR = "images";
	public final static String TEMP_DIR = "temp";
	public final static String ADMIN_DIR = "admin";
	public final static String TEMP_TYPE = "temp";
	public final static String SURVEYS_DIR = "surveys";

	public final static String LOG_DIR = "log";
	public final static String LOG_FILE_NAME = "opinio.log";

	/**
	 * Checked by hasNoReservedName as substrings, so a filename fails if any of these nine strings
	 * appears anywhere in it, not only when the whole name matches.
	 */
	public final static String[] RESERVED_NAMES = {
			StringDecoder.StringDecoder.decode(2861), StringDecoder.StringDecoder.decode(2863),
			StringDecoder.StringDecoder.decode(2865), StringDecoder.StringDecoder.decode(2867),
			StringDecoder.StringDecoder.decode(2869), StringDecoder.StringDecoder.decode(2871),
			StringDecoder.StringDecoder.decode(2873), StringDecoder.StringDecoder.decode(2875),
			StringDecoder.StringDecoder.decode(2877)
	};

	public final static String TEMPLATE_IMAGE1 = "template_image1.gif";
	public final static String TEMPLATE_IMAGE2 = "template_image2.jpg";
	private static final String SEPARATOR = "/";
	/**
	 * Upper bound on attempts in createUniqueTempFile; each attempt is about one millisecond
	 * apart, so at most about ten timestamps are tried.
	 */
	private static final int MAX_RETRIES = 10;
	/**
	 * Checks if a string contains the marker string.
	 * @return true if this string contains the marker.
	 */
	public static boolean containsMarker(String value) {

		// Plain substring search anywhere in value; a null value throws NullPointerException from
		// indexOf.
		if (value.indexOf(StringDecoder.StringDecoder.decode(2901)) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if a filename contains any of the reserved names.
	 * @return true if this string contains none of the reserved names.
	 */
	public static boolean hasNoReservedName(String filename) {
		// Returns false at the first reserved entry found as a substring; the remaining entries
		// are not checked.
		for (int i = 0; i < RESERVED_NAMES.length; i++) {
			if (filename.indexOf(RESERVED_NAMES[i]) != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determine if a binary file exists on FileSystem.
	 *
	 * @param user user that saved file if shared is false.
	 * @return true or false if file exists or not.
	 */
	public static boolean binaryFileExists(User user, String filename, boolean shared) {

		File f = null;
		// The user is dereferenced before the shared flag is looked at, so a null user fails even
		// for a shared lookup.
		long userId = user.getUserId();

		// Both branches go through helpers that call mkdirs, so checking for a file can create its
		// shared or per-user folder.
		if (shared) {

			// We are a shared image.
			f = binaryDir();
		} else {

			// We are a local binary.
			f = binaryUserDir(userId);
		}

		// The filename is joined without the fileInside check that the save path applies.
		File file = new File(f, filename);
		return file.exists();
	}

	/**
	 * Determine if a template file exists on FileSystem.
	 *
	 * @param user user that saved file if shared is false.
	 * @return true or false if file exists or not.
	 */
	public static boolean templateFileExists(User user, String filename, boolean shared) {

		File f = null;
		long userId = user.getUserId();

		if (shared) {

			// We are a shared Template.
			f = templateDir();
		} else {

			// We are a local template.
			f = templateUserDir(userId);
		}

		File file = new File(f, filename);
		return file.exists();
	}

	/**
	 * Same pattern as templateFileExists, using the report-portal folders; the shared folder is
	 * used when shared is true, otherwise the folder named after the user id.
	 */
	public static boolean reportPortalFileExists(User user, String filename, boolean shared) {

		File f = null;
		long userId = user.getUserId();

		if (shared) {
			f = reportPortalDir();

		} else {
			f = reportPortalUserDir(userId);
		}

		File file = new File(f, filename);
		return file.exists();
	}

	/**
	 * Same pattern as templateFileExists, using the survey folders, which are also created on
	 * demand.
	 */
	public static boolean surveyFileExists(User user, String filename, boolean shared) {

		File f = null;
		long userId = user.getUserId();

		if (shared) {
			f = surveyDir();

		} else {
			f = surveyUserDir(userId);
		}

		File file = new File(f, filename);
		return file.exists();
	}

	/**
	 * Save a binary image onto the FileSystem.
	 *
	 * @param user save the image for this user if shared is false.
	 * @param input input stream of file.
	 * @param filename name of file.
	 * @param shared true if this image shared amongst all users.
	 * @throws IOException
	 */
	public static void saveBinaryFile(User user, InputStream input, String filename, boolean shared)
	throws IOException {

		long userId = user.getUserId();
		File f = null;
		String secondaryName = null;

		if (shared) {

			// We are a shared image.
			f = binaryDir();
			// Builds the base-relative prefix published to the cluster: web folder name, category
			// segment and shared segment, ending in the decode(2863) string so the filename can be
			// appended directly.
			secondaryName = webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(78682)
				+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863);
		} else {

			// We are a local binary.
			f = binaryUserDir(userId);
			// Per-user prefix puts the numeric id in place of the shared segment; for user 42 the
			// id "42" appears between two decode(2863) strings.
			secondaryName = webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(78682)
				+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863);
		}

		// Writes the file, closes the caller's stream and, in cluster mode, publishes prefix plus
		// filename with the CRC32.
		storeStreamWithChecksum(input, f, secondaryName, filename);
	}

	/**
	 * Save a template onto the FileSystem.
	 *
	 * @param user save the template for this user if shared is false.
	 * @param input input stream of file.
	 * @param filename name of file.
	 * @param shared true if this template is shared amongst all users
	 * @throws IOException
	 */
	public static void saveTemplateFile(User user, InputStream input, String filename, boolean shared)
	throws IOException {

		long userId = user.getUserId();
		File f = null;
		String secondaryName = null;

		if (shared) {
			// We are a shared Template.
			f = templateDir();
			// Uses decode(2908), the same key templateDir uses for the folder, so the published
			// name matches the on-disk folder under the web directory.
			secondaryName = webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2908)
				+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863);
		} else {

			// We are a local template.
			f = templateUserDir(userId);
			// The user id forms the last folder segment, as in templateUserDir.
			secondaryName = webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2908)
				+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863);
		}

		storeStreamWithChecksum(input, f, secondaryName, filename);
	}

	public static void saveReportPortalFile(User user, InputStream input, String filename, boolean shared) throws IOException {

		long userId = user.getUserId();
		File f = null;
		String secondaryName = null;

		if (shared) {
			f = reportPortalDir();
			// Prefix uses decode(2879), the key reportPortalDir uses for its folder.
			secondaryName =
				webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2879)
				+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863);
		} else {

			f = reportPortalUserDir(userId);
			secondaryName =	webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2879)
				+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863);
		}

		// The stream is consumed and closed here; callers must not reuse it.
		storeStreamWithChecksum(input, f, secondaryName, filename);
	}

	public static void saveSurveyFile(User user, InputStream input, String filename, boolean shared) throws IOException {

		long userId = user.getUserId();
		File f = null;
		String secondaryName = null;

		if (shared) {
			f = surveyDir();
			// Prefix uses decode(2896), the key surveyDir uses for its folder.
			secondaryName =
				webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2896)
				+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863);
		} else {

			f = surveyUserDir(userId);
			secondaryName =	webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2896)
				+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863);
		}

		// An existing file of the same name is overwritten, because FileOutputStream truncates.
		storeStreamWithChecksum(input, f, secondaryName, filename);
	}

	/**
	 * List all binaries saved as files onto the FileSystem.
	 * @return in memory files without streams set.
	 */
	public static FileEntry[] listBinaryFiles() {

		// Each returned FileEntry gets a path of this prefix plus the file name; the same shape is
		// later resolved against the base directory by openStoredFile and deleteFile.
		return toFileEntries(binaryDir(), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(78682)
			+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.BinaryFileFilter(), true);
	}

	/**
	 * List all templates saved as files onto the FileSystem.
	 * @return in memory files without streams set.
	 */
	public static FileEntry[] listTemplateFiles() {

		// Lists only the shared template folder; per-user folders are listed by
		// listUserTemplateFiles.
		return toFileEntries(templateDir(), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2908)
			+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.TemplateFileFilter(), true);
	}

	public static FileEntry[] listReportPortalFiles() {

		// The true flag reaches the FileEntry constructor as excludeContent, so entries carry
		// names and paths only.
		return toFileEntries(reportPortalDir(), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2879)
			+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.ReportPortalFileFilter(), true);
	}

	public static FileEntry[] listSurveyFiles() {

		// Shared survey folder, filtered with SurveyFileFilter.
		return toFileEntries(surveyDir(), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2896)
			+ StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2901) + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.SurveyFileFilter(), true);
	}

	/**
	 * List all binaries saved by a user as files onto the FileSystem.
	 * @param userId filter user binaries from this user.
	 * @return in memory files without streams set.
	 */
	public static FileEntry[] listUserBinaryFiles(long userId) {

		// Here the category segment is decode(2915), the key binaryUserDir uses for the folder on
		// disk.
		return toFileEntries(binaryUserDir(userId), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2915)
			+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.BinaryFileFilter(), true);
	}

	/**
	 * List all templates saved by a user as files onto the FileSystem.
	 * @param userId filter user templates from this user.
	 * @return in memory files without streams set.
	 */
	public static FileEntry[] listUserTemplateFiles(long userId) {

		// The user id is written in decimal both in the folder name and in the path prefix, so the
		// two line up.
		return toFileEntries(templateUserDir(userId), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2908)
			+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.TemplateFileFilter(), true);
	}

	public static FileEntry[] listUserReportPortalFiles(long userId) {
		// Per-user report-portal listing; the folder is created first if missing, so an empty
		// array means no matching files.
		return toFileEntries(reportPortalUserDir(userId), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2879)
			+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.ReportPortalFileFilter(), true);
	}

	public static FileEntry[] listUserSurveyFiles(long userId) {
		// Per-user survey listing with the same prefix shape as saveSurveyFile uses.
		return toFileEntries(surveyUserDir(userId), webDirName() + StringDecoder.StringDecoder.decode(2863) + StringDecoder.StringDecoder.decode(2896)
			+ StringDecoder.StringDecoder.decode(2863) + userId + StringDecoder.StringDecoder.decode(2863),
			new FileFilters.SurveyFileFilter(), true);
	}

	public static boolean deleteFile(FileEntry fileEntry) {
		// The entry path is relative and resolved against the base directory, so it must have the
		// shape produced by toFileEntries.
		String name = fileEntry.getPath();
		File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
		boolean deleted = new File(baseDir, name).delete();

		if (deleted) {
			log.debug(new StringBuffer().append(StringDecoder.StringDecoder.decode(78491)).append(name).append(StringDecoder.StringDecoder.decode(6417)).toString());
		} else {
			log.debug(new StringBuffer().append(StringDecoder.StringDecoder.decode(78550)).append(name).append(StringDecoder.StringDecoder.decode(6417)).toString());
		}

		// The delete event goes to the cluster whether or not the local delete succeeded.
		if (SystemGlobals.isClusterEnabled()) {
			ClusterCacheManager.getInstance().sendDeleteEvent(name);
		}

		return deleted;
	}

	/**
	 * Write file cache to persistence.
	 *
	 * @param fileEntry in memory file.
	 * @return true if the file was replaced with the new content.
	 * @throws IOException
	 */
	public static boolean writeFileContent(FileEntry fileEntry, String content) throws IOException {

		// Writes into a temporary file in the target's own folder, then deletes the target and
		// renames the temporary file onto it, so a write failure leaves the original content in
		// place.
		String name = fileEntry.getPath();

		File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
		File file = new File(baseDir, name);
		File tempArea = file.getParentFile();
		File tempFile = null;
		BufferedWriter out = null;
		boolean works = true;

		try {
			// The temporary file sits in the same folder so renameTo stays within one file system;
			// with a null suffix Java names it with ".tmp".
			tempFile = File.createTempFile(StringDecoder.StringDecoder.decode(77961), null, tempArea);
			FileOutputStream outputStream = new FileOutputStream(tempFile);
			out = new BufferedWriter(
					new OutputStreamWriter(
								outputStream, SystemGlobals.getCharacterEncoding()));
			out.write(content);
		} catch (IOException e) {
			log.warn(new StringBuffer().append(StringDecoder.StringDecoder.decode(78192)).append(Utilities.getStackTraceAsString(e)).toString());
			// Logged and rethrown; the finally block still closes the writer before the exception
			// leaves.
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				log.warn(
					new StringBuffer().append(StringDecoder.StringDecoder.decode(78255)).append(Utilities.getStackTraceAsString(e)).toString());
				// An exception while closing is thrown from finally and replaces any exception
				// already in flight.
				throw e;
			}
		}

		// delete returns false when the target does not exist, so writing to a new path reports
		// false even if the rename then succeeds.
		if (!file.delete()) {
			log.warn(StringDecoder.StringDecoder.decode(78317));
			works = false;
		}
		// The rename is attempted even if the delete failed; either failure clears works, and the
		// cluster is then not told.
		if (!tempFile.renameTo(file)) {
			log.warn(StringDecoder.StringDecoder.decode(78379));
			works = false;
		}

		if (works) {
			log.debug(new StringBuffer().append(StringDecoder.StringDecoder.decode(78432)).append(name).append(StringDecoder.StringDecoder.decode(6417)).toString());

			if (SystemGlobals.isClusterEnabled()) {
				// The checksum is computed by re-reading the renamed file, so it covers the bytes
				// as stored in the configured encoding, not the Java string.
				CheckedInputStream checked = new CheckedInputStream(new FileInputStream(file.getAbsolutePath()), new CRC32());
				byte[] data = new byte[8192];
				// Reads to end of stream with an 8 KB buffer only to drive the CRC32; the data
				// itself is discarded.
				while (checked.read(data) != -1) {
					// read through so the checksum covers the whole file
				}
				checked.close();
				long v = checked.getChecksum().getValue();

				// The checksum is sent as its decimal string, the same form
				// storeStreamWithChecksum uses.
				ClusterCacheManager.getInstance().publishFile(name, new StringBuffer().append("").append(v).toString());
			}
		}
		return works;
	}

	/**
	 * Write String to file
	 */
	public static void writeStringToFile(String text, File file, boolean append) throws IOException {
		// With append true the bytes go after the existing content; with false the file is
		// truncated first.
		FileOutputStream fs = new FileOutputStream(file, append);
		// Encoded with the configured character encoding, matching what readFileText decodes with.
		byte[] bytes = text.getBytes(SystemGlobals.getCharacterEncoding());
		fs.write(bytes);
		fs.close();
	}

	/**
	 * Open a stream of a file on the FileSystem.
	 *
	 * @param fileEntry in memory file with its name to be used to open the stream.
	 * @throws IOException
	 */
	public static FileInputStream openStoredFile(FileEntry fileEntry) throws IOException {

		// Returns an open stream; closing it is the caller's job.
		String name = fileEntry.getPath();
		File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
		File f = new File(baseDir, name);
		FileInputStream fileStream = new FileInputStream(f);

		return fileStream;
	}

	/**
	 * Open a stream of a file on the FileSystem.
	 *
	 * @param file open the stream for this file.
	 * @throws IOException
	 */
	public static FileInputStream openFileStream(File file) throws IOException {
		// A relative file is resolved with getName only, so its parent part is dropped: "a/b.txt"
		// opens b.txt directly under the base directory.
		if (file.isAbsolute()) {
			return new FileInputStream(file);
		} else {
			File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
			File f = new File(baseDir, file.getName());
			return new FileInputStream(f);
		}
	}

	/**
	 * Load a file and open a stream of a file on the FileSystem.
	 *
	 * @param fileEntry in memory file with its name to be used to open the stream.
	 * @throws IOException
	 */
	public static ByteArrayInputStream openFileInMemory(FileEntry fileEntry) throws IOException {

		// Reads the whole file into memory, so the returned stream needs no closing and the file
		// handle is released before return.
		String name = fileEntry.getPath();
		File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
		File f = new File(baseDir, name);

		byte[] byteArr = readAllBytes(f);
		ByteArrayInputStream memoryStream = new ByteArrayInputStream(byteArr);

		return memoryStream;
	}

	/**
	 * Open a stream of a file for reading text on the FileSystem.
	 *
	 * @param fileEntry in memory file with its name to be used to open the stream.
	 * @throws IOException
	 */
	public static StringBuffer readStoredFileText(FileEntry fileEntry) throws IOException {

		StringBuffer text = new StringBuffer();

		BufferedReader reader = null;
		try {

			FileInputStream fileStream = openStoredFile(fileEntry);
			reader = new BufferedReader(new InputStreamReader(fileStream, SystemGlobals.getCharacterEncoding()));

			// readLine strips "\n", "\r\n" or "\r", and the decode(70866) string is inserted only
			// between lines; "a\nb\n" yields "a", that string, then "b", with nothing trailing. An
			// empty file yields an empty buffer.
			String line = reader.readLine();
			while (line != null) {
				text.append(line);
				line = reader.readLine();
				if (line != null) {
					text.append(StringDecoder.StringDecoder.decode(70866));
				}
			}

		} catch (IOException e) {
			// Logged with the entry name and rethrown; the reader is still closed in finally.
			log.warn(new StringBuffer().append(StringDecoder.StringDecoder.decode(78039)).append(fileEntry.getName()).append(StringDecoder.StringDecoder.decode(78111)).append(Utilities.getStackTraceAsString(e)).toString());
			throw e;

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				log.warn(
					new StringBuffer().append(StringDecoder.StringDecoder.decode(78116)).append(Utilities.getStackTraceAsString(e)).toString());
				throw e;
			}
		}
		return text;
	}

	/**
	 * Open a stream of a file for reading text on the FileSystem.
	 *
	 * @param file read text from this file.
	 * @throws IOException
	 */
	public static StringBuffer readFileText(File file) throws IOException {

		StringBuffer text = new StringBuffer();

		BufferedReader reader = null;
		try {

			// Goes through openFileStream, so a relative file keeps only its name and is looked up
			// in the base directory.
			FileInputStream fileStream = openFileStream(file);
			reader = new BufferedReader(new InputStreamReader(fileStream, SystemGlobals.getCharacterEncoding()));

			String line = reader.readLine();
			while (line != null) {
				text.append(line);
				line = reader.readLine();
				if (line != null) {
					text.append(StringDecoder.StringDecoder.decode(70866));
				}
			}

		} catch (IOException e) {
			// Same logging and rethrow as readStoredFileText, naming the file instead of the
			// entry.
			log.warn(new StringBuffer().append(StringDecoder.StringDecoder.decode(78039)).append(file.getName()).append(StringDecoder.StringDecoder.decode(78111)).append(Utilities.getStackTraceAsString(e)).toString());
			throw e;

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				log.warn(
					new StringBuffer().append(StringDecoder.StringDecoder.decode(78116)).append(Utilities.getStackTraceAsString(e)).toString());
				throw e;
			}
		}
		return text;
	}

	/**
	 * Builds a string path, not a File: the pathBuffer prefix, then decode(78006), decode(2863)
	 * and decode(2901); no folder is created.
	 */
	public static String primaryDirPath() {
		StringBuffer buffer = pathBuffer();
		buffer.append(StringDecoder.StringDecoder.decode(78006));
		buffer.append(StringDecoder.StringDecoder.decode(2863));
		buffer.append(StringDecoder.StringDecoder.decode(2901));
		return buffer.toString();
	}

	/**
	 * Same as primaryDirPath with param in place of the decode(2901) segment, appended as given.
	 */
	public static String primaryDirPathFor(String param) {
		StringBuffer buffer = pathBuffer();
		buffer.append(StringDecoder.StringDecoder.decode(78006));
		buffer.append(StringDecoder.StringDecoder.decode(2863));
		buffer.append(param);
		return buffer.toString();
	}

	/**
	 * File counterpart of primaryDirPath under filesDir, created with mkdirs if missing; the
	 * mkdirs result is not checked.
	 */
	public static File primaryStoreDir() {
		File dir = filesDir();
		File another = new File(new File(dir, StringDecoder.StringDecoder.decode(78006)), StringDecoder.StringDecoder.decode(2901));
		if (!another.exists()) {
			another.mkdirs();
		}
		return another;
	}

	/**
	 * Uses decode(78025) where primaryStoreDir uses decode(78006); the last segment is the same
	 * decode(2901).
	 */
	public static File secondaryStoreDir() {
		File dir = filesDir();
		File another = new File(new File(dir, StringDecoder.StringDecoder.decode(78025)), StringDecoder.StringDecoder.decode(2901));
		if (!another.exists()) {
			another.mkdirs();
		}
		return another;
	}

	/**
	 * Third store folder, keyed by decode(78013), created on demand.
	 */
	public static File tertiaryStoreDir() {
		File dir = filesDir();
		File another = new File(new File(dir, StringDecoder.StringDecoder.decode(78013)), StringDecoder.StringDecoder.decode(2901));
		if (!another.exists()) {
			another.mkdirs();
		}
		return another;
	}

	/**
	 * Fourth store folder, keyed by decode(78018), created on demand.
	 */
	public static File quaternaryStoreDir() {
		File dir = filesDir();
		File another = new File(new File(dir, StringDecoder.StringDecoder.decode(78018)), StringDecoder.StringDecoder.decode(2901));
		if (!another.exists()) {
			another.mkdirs();
		}
		return another;
	}

	/**
	 * Parent of secondaryStoreDir, with no decode(2901) segment; also created if missing.
	 */
	public static File secondaryStoreRoot() {
		File dir = filesDir();
		File another = new File(dir, StringDecoder.StringDecoder.decode(78025));
		if (!another.exists()) {
			another.mkdirs();
		}
		return another;
	}

	/**
	 * String form matching secondaryStoreDir's segments after the pathBuffer prefix.
	 */
	public static String secondaryDirPath() {
		StringBuffer buffer = pathBuffer();
		buffer.append(StringDecoder.StringDecoder.decode(78025));
		buffer.append(StringDecoder.StringDecoder.decode(2863));
		buffer.append(StringDecoder.StringDecoder.decode(2901));
		return buffer.toString();
	}

	/**
	 * String form matching quaternaryStoreDir's segments.
	 */
	public static String quaternaryDirPath() {
		StringBuffer buffer = pathBuffer();
		buffer.append(StringDecoder.StringDecoder.decode(78018));
		buffer.append(StringDecoder.StringDecoder.decode(2863));
		buffer.append(StringDecoder.StringDecoder.decode(2901));
		return buffer.toString();
	}

	/**
	 * String form matching tertiaryStoreDir's segments.
	 */
	public static String tertiaryDirPath() {
		StringBuffer buffer = pathBuffer();
		buffer.append(StringDecoder.StringDecoder.decode(78013));
		buffer.append(StringDecoder.StringDecoder.decode(2863));
		buffer.append(StringDecoder.StringDecoder.decode(2901));
		return buffer.toString();
	}

	/**
	 * Appends the same three pieces as primaryDirPath and so returns the same string.
	 */
	public static String primaryDirRootPath() {
		StringBuffer buffer = pathBuffer();
		buffer.append(StringDecoder.StringDecoder.decode(78006));
		buffer.append(StringDecoder.StringDecoder.decode(2863));
		buffer.append(StringDecoder.StringDecoder.decode(2901));
		return buffer.toString();
	}

		/**
		 * Empties dir depth-first: a subfolder is emptied before its own delete, since File.delete
		 * cannot remove a non-empty directory. dir itself is kept, and a non-directory argument
		 * returns at once.
		 */
		public static void deleteRecursively(File dir) {
            if (!dir.isDirectory()) return;
            File[] files = dir.listFiles();
            for (int n = 0; n < files.length; n++) {
                File file = files[n];
                if (file.isDirectory()) deleteRecursively(file);
                file.delete();
            }
        }

		/** Creates the folder together with any missing parent folders.
		 * @param folder
		 * @throws IOException
		 */
		public static void ensureDirectory(File folder) throws IOException
		{
			// mkdirs also creates missing parents; its boolean result is ignored, so nothing is
			// thrown if creation fails.
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}

		/** ensures the file exists,
		 * @param file
		 * @throws IOException
		 */
		public static void ensureFileExists(File file) throws IOException
		{
			// The file needs a parent component, since its getParentFile result is passed straight
			// to ensureDirectory.
			if (file == null) throw new NullPointerException(StringDecoder.StringDecoder.decode(77966));
			ensureDirectory(file.getParentFile());
			// createNewFile leaves an existing file untouched, so calling this twice does not
			// change content.
			if (!file.exists()) {
				file.createNewFile();
			}
		}

		/**
		 * Writes a new zip holding one entry named nameInZip with the bytes of sourcePath; an
		 * existing zipFileName is overwritten.
		 */
		public static void zipSingleFile(String zipFileName, String sourcePath, String nameInZip) throws IOException
		{
			ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFileName));
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			FileInputStream in = new FileInputStream(sourcePath);
			zipStream.putNextEntry(new ZipEntry(nameInZip));
			byte[] buffer = new byte[1024];
			int bytesRead;
			// FileInputStream.read returns -1 at end of file, which ends the loop; the entry is
			// closed before the zip so its header data is written.
			while ((bytesRead = in.read(buffer)) > 0) {
				zipStream.write(buffer, 0, bytesRead);
			}
			zipStream.closeEntry();
			in.close();
			zipStream.flush();
			zipStream.close();
		}

		/** Saves an input stream to a temp file and returns it
		 * @param input
		 * @param fileName name of the file to create, or null for a unique name.
		 * @return the written file.
		 */
		public static File saveStream(InputStream input, String fileName)
		throws IOException
		{
			// With a null name a timestamp-named file is created; otherwise fileInside rejects
			// names that resolve outside the temp folder, such as "../x".
			File tmpDir = getTempDirectory();
			File outputFile = null;

			if (fileName == null) {
				outputFile = createUniqueTempFile();
			} else {
				outputFile = fileInside(tmpDir, fileName);
				// createNewFile returns false for an existing file, which is ignored; the
				// FileOutputStream below then truncates and overwrites it.
				outputFile.createNewFile();
			}

			BufferedInputStream stream = new BufferedInputStream(input);
			FileOutputStream fileStream = new FileOutputStream(outputFile);
			BufferedOutputStream out = new BufferedOutputStream(fileStream);
			int byteRead = 0;
			byte[] data = new byte[8192];
			while ((byteRead = stream.read(data,0,8192)) != -1)
			{
				out.write(data,0,byteRead);
			}
			// Closing the buffered output flushes the last partial buffer; both the file and the
			// caller's input are closed before return.
			out.close();
			input.close();

			return outputFile;
		}

		/** Returns the directory where temporary files are created.
		 * @return the temp directory, created if missing.
		 */
		public static File getTempDirectory()
		{
			// Folder decode(77955)/decode(77961) under the base directory, created on any call
			// that finds it missing.
			File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
			Object parent = new File(baseDir, StringDecoder.StringDecoder.decode(77955));
			parent = new File((File) parent, StringDecoder.StringDecoder.decode(77961));
			if (!((File) parent).exists())
				((File) parent).mkdirs();
			return (File)parent;
		}

		/**
		 * Shared string prefix for the path builders: decode(2863), then decode(2879), the same
		 * key filesDir uses, then decode(2863) again.
		 */
		private static StringBuffer pathBuffer() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(StringDecoder.StringDecoder.decode(2863));
			buffer.append(StringDecoder.StringDecoder.decode(2879));
			buffer.append(StringDecoder.StringDecoder.decode(2863));
			return buffer;
		}

		/**
		 * parentFile is created if missing, and the target must stay inside it per fileInside. The
		 * caller's stream is read to the end and closed, and the CRC32 covers every byte written.
		 */
		private static void storeStreamWithChecksum(InputStream input, File parentFile, String secondaryName,
				String filename) throws IOException
		{
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			File binaryFile = fileInside(parentFile, filename);

			String name = new StringBuffer().append(secondaryName).append(filename).toString();

			// The checksum stream wraps the raw input beneath the buffer, so every byte the buffer
			// pulls in is counted once.
			CheckedInputStream cstream = new CheckedInputStream(input, new CRC32());

			BufferedInputStream stream = new BufferedInputStream(cstream);
			FileOutputStream fileStream = new FileOutputStream(binaryFile);
			BufferedOutputStream out = new BufferedOutputStream(fileStream);
			int byteRead = 0;
			byte[] data = new byte[8192];
			while ((byteRead = stream.read(data,0,8192)) != -1)
			{
				out.write(data,0,byteRead);
			}
			// Read only after the loop hits end of stream, so the value covers the whole input.
			long checksum = cstream.getChecksum().getValue();
			out.close();
			input.close();
			// secondaryName plus filename is the base-relative path other nodes receive, e.g. a
			// prefix ending in "42" and the decode(2863) string followed by the filename.
			if (SystemGlobals.isClusterEnabled()) {
				ClusterCacheManager.getInstance().publishFile(name, new StringBuffer().append("").append(checksum).toString());
			}
		}

		/**
		 * Current time in milliseconds followed by the suffix, e.g. 12345 and ".txt" give
		 * "12345.txt".
		 */
		private static String timestampName(String suffix) {
			return new StringBuffer().append(System.currentTimeMillis()).append(suffix).toString();
		}

		/**
		 * Compares canonical paths, so ".." and symbolic links are resolved before the check. The
		 * trailing separator makes a sibling like "/data/dir2" fail against "/data/dir". A
		 * filename of "." resolves to dir itself, which lacks the separator and is rejected.
		 */
		private static File fileInside(File dir, String filename) throws IOException {
			File file = new File(dir, filename);
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IOException("Invalid file name: " + filename);
			}
			return file;
		}

 		/**
 		 * Creates a new temporary file in the temp directory.
 		 * @return the created file.
 		 * @throws IOException
 		 */
 		public static File createUniqueTempFile()
 		throws IOException
 		{
 			// Delegates with the default suffix decoded from 2967.
 			return createUniqueTempFile(StringDecoder.StringDecoder.decode(2967));
 		}

 		/**
 		 * Creates a new temporary file in the temp directory.
 		 * @param suffix
 		 * @return the created file.
 		 * @throws IOException
 		 */
 		public static File createUniqueTempFile(String suffix)
 		throws IOException
 		{
 			boolean success = false;
 			File outputFile = null;

 			// Stops at the first createNewFile that succeeds; createNewFile returns false when the
 			// name is taken, so another timestamp is tried.
 			for (int i = 0; !success && i < MAX_RETRIES; i++)
 			{
 				outputFile = new File(getTempDirectory(), timestampName(suffix));
 				success = outputFile.createNewFile();
 				try
 				{
 					// The one-millisecond pause makes the next timestamp differ; an interrupt is
 					// swallowed and does not end the loop.
 					Thread.sleep(1);
 				}
 				catch (InterruptedException e)
 				{
 				}
 			}

 			// Returns the last candidate tried, whether or not its createNewFile succeeded.
 			return outputFile;
 		}

 		/**
 		 * Copies in 1 KB chunks; dest is created or truncated before copying.
 		 */
 		public static void copyFile(File source, File dest) throws Exception {
 			FileInputStream in = new FileInputStream(source);
 			FileOutputStream out = new FileOutputStream(dest);

 			byte[] buf = new byte[1024];
 			int len;
 			while ((len = in.read(buf)) != -1){
 			  out.write(buf, 0, len);
 			}
 			in.close();
 			out.close();
 		}

 		private static byte[] readAllBytes(File file) throws IOException
 		{
 			InputStream in = new FileInputStream(file);
 			long length = file.length();

 			// A Java array cannot hold more than Integer.MAX_VALUE bytes, so larger files are
 			// refused before allocating.
 			if (length > Integer.MAX_VALUE) throw new IOException(StringDecoder.StringDecoder.decode(2951));
 			byte[] result = new byte[(int)length];
 			int read = 0;
 			// Empty-body loop: each read fills from offset n and n advances by the count, until
 			// the array is full or read returns -1; bytes past a short read stay zero.
 			for (int n = 0; (n < result.length) && (read = in.read(result, n, result.length-n)) >= 0; n += read);
 			in.close();
 			return result;
 		}

 		/**
 		 * Resolved from SystemGlobals on every call, so a changed base path takes effect at once.
 		 */
 		private static File baseDir() {
 			return new File(SystemGlobals.getBaseDirectoryPath());
 		}

 		private static String webDirName() {
 			return StringDecoder.StringDecoder.decode(2944);
 		}

 		private static String storeDirName() {
 			return StringDecoder.StringDecoder.decode(2930);
 		}

 		/**
 		 * FileEntry paths are directory plus the bare file name, so directory must end with its
 		 * own separator. A missing or non-directory parent yields an empty array, and a null
 		 * filter falls back to SurveyFileFilter.
 		 */
 		private static FileEntry[] toFileEntries(File parent, String directory, FileFilter filter, boolean excludeContent) {

 			if (parent.exists() && parent.isDirectory()) {
 				File[] files = null;
 				if (filter != null) {
 					files = parent.listFiles(filter);
 				} else {
 					files = parent.listFiles(new FileFilters.SurveyFileFilter());
 				}

 				FileEntry[] entries = new FileEntry[files.length];

 				String name = null;
 				for (int i = 0; i < files.length; i++) {
 					name = files[i].getName();
 					entries[i] = new FileEntry(name, new StringBuffer().append(directory).append(name).toString(), excludeContent);
 				}

 				return entries;
 			}

 			return new FileEntry[0];
 		}

 		/**
 		 * htmlDir, then decode(2915), then decode(2901); created on first use, so callers always
 		 * get an existing path unless mkdirs fails.
 		 */
 		private static File binaryDir() {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2915));
 			File binary = new File(parent2, StringDecoder.StringDecoder.decode(2901));
 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Per-user folder named by the id in decimal, e.g. 42 becomes "42", beside the shared
 		 * decode(2901) folder.
 		 */
 		private static File binaryUserDir(long userId) {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2915));
 			File binary = new File(parent2, new StringBuffer().append("").append(userId).toString());
 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Shared template folder under decode(2908), created if missing.
 		 */
 		private static File templateDir() {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2908));
 			File binary = new File(parent2, StringDecoder.StringDecoder.decode(2901));

 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Per-user template folder, a sibling of the shared one.
 		 */
 		private static File templateUserDir(long userId) {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2908));
 			File binary = new File(parent2, new StringBuffer().append("").append(userId).toString());

 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Shared report-portal folder under decode(2879), created if missing.
 		 */
 		private static File reportPortalDir() {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2879));
 			File binary = new File(parent2, StringDecoder.StringDecoder.decode(2901));

 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Per-user report-portal folder named by the decimal user id.
 		 */
 		private static File reportPortalUserDir(long userId) {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2879));
 			File binary = new File(parent2, new StringBuffer().append("").append(userId).toString());

 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Shared survey folder under decode(2896), created if missing.
 		 */
 		private static File surveyDir() {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2896));
 			File binary = new File(parent2, StringDecoder.StringDecoder.decode(2901));

 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Per-user survey folder named by the decimal user id.
 		 */
 		private static File surveyUserDir(long userId) {
 			File parent = FileStore.htmlDir();
 			File parent2 = new File(parent, StringDecoder.StringDecoder.decode(2896));
 			File binary = new File(parent2, new StringBuffer().append("").append(userId).toString());

 			if (!binary.exists()) {
 				binary.mkdirs();
 			}
 			return binary;
 		}

 		/**
 		 * Web folder under the base directory, named by webDirName; unlike the category folders it
 		 * is not created here.
 		 */
 		private static File htmlDir() {
 			File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
 			Object parent = new File(baseDir, webDirName());
 			return (File)parent;
 		}

 		/**
 		 * Folder named by storeDirName under the base directory; not created, and getIndexSize
 		 * sums it.
 		 */
 		private static File dataDirBase() {
 			File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
 			Object parent = new File(baseDir, storeDirName());
 			return (File)parent;
 		}

 		private static File dataDir() {
 			File baseDir = new File(SystemGlobals.getBaseDirectoryPath());
 			// Folder decode(2888) under the base directory; not created here.
 			Object parent = new File(baseDir, StringDecoder.StringDecoder.decode(2888));
 			return (File)parent;
 		}

 		/**
 		 * Root of the four store folders, named by decode(2879); the store folder methods create
 		 * below it.
 		 */
 		private static File filesDir() {
 			File parent = baseDir();
 			File filesDir = new File(parent, StringDecoder.StringDecoder.decode(2879));
 			return filesDir;
 		}

 		/**
 		 * Total bytes of all regular files anywhere under the web folder.
 		 */
 		public static long getStoreSize() {
 			File htmlDir = htmlDir();
 			return sumFileSizes(htmlDir);

 		}

 		/**
 		 * Total bytes under the storeDirName folder, counted the same way.
 		 */
 		public static long getIndexSize() {
 			File dataDir = dataDirBase();
 			return sumFileSizes(dataDir);
 		}

 		private static long sumFileSizes(File dir) {
 			long len = 0;
 			// listFiles returns null for a missing path or a plain file, so such a branch adds 0
 			// instead of failing.
 			File[] childFiles = dir.listFiles();
 			for (int i = 0; childFiles != null && i < childFiles.length; i++) {
 				File child = childFiles[i];
 				if (child.isFile()) {
 					len += child.length();
 				} else {
 					// Anything that is not a regular file is recursed into, so nested folders of
 					// any depth are counted.
 					len += sumFileSizes(child);
 				}
 			}
 			return len;
 		}
 	}
