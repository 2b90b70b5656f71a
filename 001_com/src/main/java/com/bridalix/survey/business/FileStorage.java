/*
 * Maps users' templates, reports, polls and report files onto directories under the system home,
 * and reads, writes, lists and deletes them through web paths. Save methods pick a shared or
 * per-user directory and build a matching web path from string-table entries plus either marker
 * entry 1754 or the user id. They hand both to copyWithChecksum. Listing methods build the same
 * kind of prefix, so each returned Option's value is a web path. Read, write and delete methods
 * pass that value through resolveInBase, which rejects anything resolving outside the system home.
 * When enterprise features are on, saves, rewrites and deletes are reported to ClusterNotifier,
 * and saves carry a CRC32 of the written bytes.
 */
package com.bridalix.survey.business;

import app.filter.CssFileFilter;
import com.bridalix.util.TemplateFileFilter;
import com.bridalix.util.ImageFileFilter;
import app.filter.NonDirectoryFilter;
import com.bridalix.survey.business.Strings.StringTable;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileStorage {
 
	private final static String SLASH = "/";

	/**
	 * Logger named by string-table entry 1698 and shared by every method here.
	 */
	protected static final Logger LOG = Logger.getLogger(StringTable.get(1698));
    
	public static final String XLS_TYPE = "xls";
	public static final String PDF_TYPE = "pdf";
	public static final String HTML_TYPE = "html";
	public static final String ZIP_TYPE = "zip";

	public static final String XML_EXT = ".xml";
	public static final String ZIP_EXT = ".zip";
	public static final String TXT_EXT = ".txt";
	public static final String CSV_EXT = ".csv";
	public static final String TMP_EXT = ".tmp";
	public static final String PROPERTIES_EXT = ".properties";

	public static final String TEMPLATE_DIR  = "template";
	public static final String REPORT_DIR    = "report";
    public static final String REPORT_PORTAL_DIR    = "report_portal";
	public static final String POLL_DIR      = "poll";
    public static final String SURVEY_DIR      = "survey";
	public static final String REPORTS_FILES_DIR = "reports/files";
	public static final String HTML_DIR      = "html";
	public static final String PDF_DIR       = "pdf";
	public static final String EXCEL_DIR     = "excel";
	public static final String RAW_DATA_DIR      = "raw_data";
    
    public static final String TEMPLATE_ROOT_DIR = "template";

    public static final String CSS_DIR = "css";
     
	public static final String COMMON_DIR      = "common";
	public static final String WEB_INF_DIR     = "WEB-INF";
	public static final String CLASSES_DIR     = "classes";
    public static final String I18N_DIR        = "i18n";
    public static final String FILE_DIR        = "file";
	public static final String UPLOAD_DIR      = "upload";
	public static final String IMAGES_DIR      = "images";
    public static final String TEMP_DIR        = "temp";
    public static final String ADMIN_DIR       = "admin";
	public static final String TEMP_FILES_DIR  = "temp";
	public static final String SURVEYS_DIR     = "surveys";
    public static final String LOG_DIR         = "log";
    public static final String LOG_FILE_NAME = "opinio.log";

	/**
	 * Substrings that isSafeName rejects anywhere in a file name; the entries are resolved once,
	 * at class load. Entry 1716 is also placed between the segments of every web path and key
	 * built below.
	 */
	public static final String[] BLOCKED_PATTERNS = {
		 StringTable.get(1714),
		 StringTable.get(1716),
		 StringTable.get(1718),
		 StringTable.get(1720),
		 StringTable.get(1722),
		 StringTable.get(1724),
		 StringTable.get(1726),
		 StringTable.get(1728),
		 StringTable.get(1730)
	};

	public static final String TEMPLATE_IMAGE1 = "template_image1.gif";
	public static final String TEMPLATE_IMAGE2 = "template_image2.jpg";

	private final static String PATH_SEPARATOR = SLASH;

	/**
	 * Upper bound on attempts in createUniqueFile(String); each attempt sleeps 1 ms, so the loop
	 * spans at least about ten distinct timestamps.
	 */
	private static final int MAX_RETRIES = 10;

	// *******************************************************************************
	// Various operations
	// *******************************************************************************

	/**
	 * <p>Returns true if <code>name</code> contains the marker string, otherwise false.
	 * 
	 * @param name a file path to check
	 * @return true if contains marker, otherwise false
	 */
	public static boolean containsMarker(String name) {
		// Marker entry 1754 also names the shared subdirectory in every get*Shared*Dir getter and
		// fills the user-id slot of shared web paths, so a web path built for a shared file makes
		// this return true. A null name throws NullPointerException.
		return (name.indexOf(StringTable.get(1754)) != -1);
	}


	/**
	 * Plain substring test against each blocked pattern in order: the first hit returns false, and
	 * a name containing none of them returns true. Matching is case-sensitive and ignores
	 * position, so a pattern inside a longer word still blocks the name.
	 */
	public static boolean isSafeName(String fileName) {
		for (int i=0; i<BLOCKED_PATTERNS.length; i++) {
			if (fileName.indexOf(BLOCKED_PATTERNS[i]) != -1) {
				return false;
			}
		}

		return true;
	}


	/**
	 * <p>Tests for existence of a template file by <code>name</code>. If <code>shared</code>
	 * checks the shared templates dir, otherwise the user's templates dir.
	 * 
	 * @param user current user
	 * @param name file name
	 * @param shared flag indicates if file is shared or not
	 * @return true if named file exists in appropriate templates dir, otherwise false
	 */
	public static boolean templateFileExists(
			User user, String name, boolean shared) {
		// The directory getters create the chosen directory when it is absent, so even a lookup
		// for a missing file can leave an empty shared or per-user directory behind. A null user
		// throws NullPointerException here.
		long userId = user.getUserId();
		File dir = null;

		if (shared) {	
			dir = getSharedTemplatesDir();		
		}
		else {
			dir = getUserTemplatesDir(userId);
		}

		return (new File(dir, name)).exists();
	}


	/**
	 * <p>Tests for existence of a report file by <code>name</code>. If <code>shared</code>
	 * checks the shared reports dir, otherwise the user's reports dir.
	 * 
	 * @param user current user
	 * @param name file name
	 * @param shared flag indicates if file is shared or not
	 * @return true if named file exists in appropriate reports dir, otherwise false
	 */
	public static boolean reportFileExists(
			User user, String name, boolean shared) {

		// Same shape as templateFileExists, but over the reports tree; the getter may create the
		// directory as a side effect.
		long userId = user.getUserId();
		File dir = null;

		if (shared) {	
			dir = getSharedReportsDir();
		}
		else {
			dir = getUserReportsDir(userId);
		}

		return (new File(dir, name)).exists();
	}


	/**
	 * <p>Tests for existence of a poll file by <code>name</code>. If <code>shared</code>
	 * checks the shared polls dir, otherwise the user's polls dir.
	 * 
	 * @param user current user
	 * @param name file name
	 * @param shared flag indicates if file is shared or not
	 * @return true if named file exists in appropriate polls dir, otherwise false
	 */
	public static boolean pollFileExists(
			User user, String name, boolean shared) {

		// Same shape again, over the polls tree rooted at entry 1732.
		long userId = user.getUserId();
        File dir = null;

		if (shared) {	
			dir = getSharedPollsDir();
		}
		else {
			dir = getUserPollsDir(userId);
		}

		return (new File(dir, name)).exists();
	}


	/**
	 * <p>Tests for existence of a reports file by <code>name</code>. If <code>shared</code>
	 * checks the shared reports files dir, otherwise the user's reports files dir.
	 * 
	 * @param user current user
	 * @param name file name
	 * @param shared flag indicates if file is shared or not
	 * @return true if named file exists in appropriate reports files dir, otherwise false
	 */
	public static boolean reportsFileExists(
			User user, String name, boolean shared) {

		// Same shape again, over the report-files tree rooted at entry 1749.
		long userId = user.getUserId();
        File dir = null;

		if (shared) {	
			dir = getSharedReportsFilesDir();
		}
		else {
			dir = getUserReportsFilesDir(userId);
		}

		return (new File(dir, name)).exists();
	}


	/**
	 * <p>Writes file with <code>name</code> from the input stream <code>bytes</code> in the templates dir.
	 * If <code>shared</code> is true, puts it under the shared templates dir, otherwise under the user templates dir.
	 * 
	 * @param user current user
	 * @param bytes file data
	 * @param name file name
	 * @param shared true if file is shared, false if not
	 * @throws java.io.IOException if write error occurs
	 */
	public static void saveTemplate(
			User user, InputStream bytes, String name, boolean shared)
	throws IOException {

		// The on-disk directory and the web path are built separately and must stay in step. The
		// directory comes from a getter. The path is the separator entry, then entry 76316, then
		// the marker entry or the numeric user id, each followed by entry 1716. For user 42 the
		// path ends in entry 1716, 42, entry 1716, and copyWithChecksum appends the name to form
		// the published web path.
		long userId = user.getUserId();

		File dir = null;
		String path = null;

		if (shared) {
			dir = getSharedTemplatesDir();

			StringBuffer sb = new StringBuffer();
			sb.append(getSeparator());
			sb.append(StringTable.get(1716)).append(StringTable.get(76316));
			sb.append(StringTable.get(1716)).append(StringTable.get(1754));
			sb.append(StringTable.get(1716));

			path = sb.toString();
		}
		else {
			dir = getUserTemplatesDir(userId);

			StringBuffer sb = new StringBuffer();
			sb.append(getSeparator());
			sb.append(StringTable.get(1716)).append(StringTable.get(76316));
			sb.append(StringTable.get(1716)).append(userId);
			sb.append(StringTable.get(1716));

			path = sb.toString();
		}

		copyWithChecksum(bytes, dir, path, name);
	}


	/**
	 * <p>Writes file with <code>name</code> from the input stream <code>bytes</code> in the reports dir.
	 * If <code>shared</code> is true, puts it under the shared reports dir, otherwise under the user reports dir.
	 * 
	 * @param user current user
	 * @param bytes file data
	 * @param name file name
	 * @param shared true if file is shared, false if not
	 * @throws java.io.IOException if write error occurs
	 */
	public static void saveReport(
			User user, InputStream bytes, String name, boolean shared)
	throws IOException {

		// Mirrors saveTemplate with entry 1761 as the tree segment. Shared uploads put the marker
		// entry where a user upload puts the user id, so containsMarker returns true for a shared
		// path.
		long userId = user.getUserId();

		File dir = null;
		String path = null;

		if (shared) {
			dir = getSharedReportsDir();

			StringBuffer sb = new StringBuffer();
			sb.append(getSeparator());
			sb.append(StringTable.get(1716)).append(StringTable.get(1761));
			sb.append(StringTable.get(1716)).append(StringTable.get(1754));
			sb.append(StringTable.get(1716));

			path = sb.toString();
		}
		else {

			dir = getUserReportsDir(userId);

			StringBuffer sb = new StringBuffer();
			sb.append(getSeparator());
			sb.append(StringTable.get(1716)).append(StringTable.get(1761));
			sb.append(StringTable.get(1716)).append(userId);
			sb.append(StringTable.get(1716));

			path = sb.toString();
		}

		copyWithChecksum(bytes, dir, path, name);
	}

    /**
     * Same flow as saveTemplate over the polls tree, with entry 1732 as the path segment. Entry
     * 1732 is also the raw-data root directory name and the second segment of every raw-data key.
     */
    public static void savePoll(User user, InputStream bytes, String name, boolean shared)
    throws IOException {

        long userId = user.getUserId();

        File dir = null;
        String path = null;

        if (shared) {
            dir = getSharedPollsDir();

            StringBuffer sb = new StringBuffer();
            sb.append(getSeparator());
            sb.append(StringTable.get(1716)).append(StringTable.get(1732));
            sb.append(StringTable.get(1716)).append(StringTable.get(1754));
            sb.append(StringTable.get(1716));

            path = sb.toString();
        }
        else {

            dir = getUserPollsDir(userId);

            StringBuffer sb = new StringBuffer();
            sb.append(getSeparator());
            sb.append(StringTable.get(1716)).append(StringTable.get(1732));
            sb.append(StringTable.get(1716)).append(userId);
            sb.append(StringTable.get(1716));

            path = sb.toString();
        }

        copyWithChecksum(bytes, dir, path, name);
    }


	/**
	 * <p>Writes an input stream to a file in reports files dir.
	 * If <code>shared</code> is true, puts it under the shared reports files dir, otherwise under the user reports files
	 * dir.
	 * 
	 * @param user current user
	 * @param bytes file data
	 * @param name file name
	 * @param shared true if file is shared, false if not
	 * @throws java.io.IOException if write error occurs
	 */
	public static void saveReportsFile(
			User user, InputStream bytes, String name, boolean shared)
	throws IOException {

		// Same flow over the report-files tree, with entry 1749 as the path segment.
		long userId = user.getUserId();

		File dir = null;
		String path = null;

		if (shared) {
			dir = getSharedReportsFilesDir();

			StringBuffer sb = new StringBuffer();
			sb.append(getSeparator());
			sb.append(StringTable.get(1716)).append(StringTable.get(1749));
			sb.append(StringTable.get(1716)).append(StringTable.get(1754));
			sb.append(StringTable.get(1716));

			path = sb.toString();
		}
		else {

			dir = getUserReportsFilesDir(userId);

			StringBuffer sb = new StringBuffer();
			sb.append(getSeparator());
			sb.append(StringTable.get(1716)).append(StringTable.get(1749));
			sb.append(StringTable.get(1716)).append(userId);
			sb.append(StringTable.get(1716));

			path = sb.toString();
		}

		copyWithChecksum(bytes, dir, path, name);
	}

	//-------------------------------------------------------------------------
	// Listing
	//-------------------------------------------------------------------------
	/**
	 * <p> Returns Option[] from shared templates dir contents.
	 * 
	 * @return list of shared template options
	 */
	public static Option[] listSharedTemplates() {

		// The prefix is the same one saveTemplate builds for shared uploads. Each Option value is
		// this prefix plus a file name and is later resolved against the system home by
		// resolveInBase. Only files accepted by CssFileFilter are listed.
		return listOptions(getSharedTemplatesDir(),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(76316)).append(StringTable.get(1716)).append(StringTable.get(1754)).append(StringTable.get(1716)).toString(),
				new CssFileFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from shared reports dir contents.
	 * 
	 * @return list of shared report Options
	 */
	public static Option[] listSharedReports() {

		// Shared reports are listed through ImageFileFilter, so only what that filter accepts
		// appears; the prefix matches saveReport's shared prefix.
		return listOptions(getSharedReportsDir(),
				new StringBuffer().append (getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1761)).append(StringTable.get(1716)).append(StringTable.get(1754)).append(StringTable.get(1716)).toString(),
				new ImageFileFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from shared polls dir contents.
	 * 
	 * @return list of shared poll Options
	 */
	public static Option[] listSharedPolls() {

		// Shared polls are listed through TemplateFileFilter; the prefix matches savePoll's shared
		// prefix.
		return listOptions(getSharedPollsDir(),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1732)).append(StringTable.get(1716)).append(StringTable.get(1754)).append(StringTable.get(1716)).toString(),
				new TemplateFileFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from shared reports files dir contents.
	 * 
	 * @return list of shared reports file Options
	 */
	public static Option[] listSharedReportsFiles() {

		// NonDirectoryFilter lists every plain file in the shared report-files directory.
		return listOptions(getSharedReportsFilesDir(),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1749)).append(StringTable.get(1716)).append(StringTable.get(1754)).append(StringTable.get(1716)).toString(),
				new NonDirectoryFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from user's templates dir contents.
	 * 
	 * @param userId user id
	 * @return list of user template Options
	 */
	public static Option[] listUserTemplates(long userId) {

		// This prefix uses entry 1768, the same segment getUserTemplatesDir uses on disk, followed
		// by the user id and entry 1716.
		return listOptions(getUserTemplatesDir(userId),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1768)).append(StringTable.get(1716)).append(userId).append(StringTable.get(1716)).toString(),
				new CssFileFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from user's reports dir contents.
	 * 
	 * @param userId user id
	 * @return list of user report Options
	 */
	public static Option[] listUserReports(long userId) {
		// Per-user counterpart of listSharedReports, with the user id in place of the marker
		// entry.
		return listOptions( getUserReportsDir(userId),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1761)).append(StringTable.get(1716)).append(userId).append(StringTable.get(1716)).toString(),
				new ImageFileFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from user's polls dir contents.
	 * 
	 * @param userId user id
	 * @return list of user poll Options
	 */
	public static Option[] listUserPolls(long userId) {
		// Per-user counterpart of listSharedPolls, with the user id in place of the marker entry.
		return listOptions( getUserPollsDir(userId),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1732)).append(StringTable.get(1716)).append(userId).append(StringTable.get(1716)).toString(),
				new TemplateFileFilter(),
				true);
	}


	/**
	 * <p>Returns Option[] from user's reports files dir contents.
	 * 
	 * @param userId user id
	 * @return list of user reports files Options
	 */
	public static Option[] listUserReportsFiles(long userId) {

		// Per-user counterpart of listSharedReportsFiles, with the user id in place of the marker
		// entry.
		return listOptions(getUserReportsFilesDir(userId),
				new StringBuffer().append(getSeparator()).append(StringTable.get(1716)).append(StringTable.get(1749)).append(StringTable.get(1716)).append(userId).append(StringTable.get(1716)).toString(),
				new NonDirectoryFilter(),
				true);
	}


	/**
	 * <p>Deletes an Option from the base dir.
	 * 
	 * @param option Option to delete
	 * @return true if successful, otherwise false
	 */
	public static boolean deleteFile(Option option) {
		// The Option value is treated as a web path relative to the system home. If it resolves
		// outside that directory, the IOException is logged and false is returned before any
		// delete or cluster notice.
		String webPath = option.getValue();
		File file = null;
		try {
			file = resolveInBase(webPath);
		}
		catch (IOException e) {
			LOG.warn(e.getMessage());
			return false;
		}
		// File.delete returns false for a missing file or a non-empty directory; either outcome is
		// logged at debug level and returned.
		boolean success = file.delete();
		if (success) 
			LOG.debug(StringTable.get(76125) + webPath + StringTable.get(4822));
		else 
			LOG.debug(StringTable.get(76184) + webPath + StringTable.get(4822));

		// The cluster is told about the web path whenever enterprise features are on, whether or
		// not the local delete succeeded.
		if (SystemGlobals.hasEnterpriseFeatures()) {
			ClusterNotifier.getInstance().notifyDelete(webPath);
		}
		return success;
	}


	/**
	 * <p>Writes a file specified by Option <code>option</code> from <code>contents</code>.
	 * @param option file Option
	 * @param contents file data
	 * @throws java.io.IOException file i/o exception
	 * @return true if successful write, otherwise false
	 */
	public static boolean writeFile(Option option, String contents) throws IOException {
		// Resolution happens first, so a path outside the system home throws before any temporary
		// file is created.
		String webPath = option.getValue();
		File file = resolveInBase(webPath);
		File tmp = null;
		File dir = file.getParentFile();

		BufferedWriter out = null;
		try {
			// The temporary file is created in the target's own directory so that the later
			// renameTo stays within one directory. With a null suffix Java uses its default
			// temporary-file suffix.
			tmp = File.createTempFile(StringTable.get(75595), null, dir);
			FileOutputStream stream = new FileOutputStream(tmp);
			out = new BufferedWriter(
					new OutputStreamWriter(stream, SystemGlobals.getCharacterEncoding()));
			out.write(contents);
		}
		catch (IOException e) {
			LOG.warn(StringTable.get(75826) + Utilities.getStackTraceAsString(e));
			throw e;
		}
		finally {
			// Closing in finally flushes the BufferedWriter. An exception thrown here replaces any
			// earlier one from the try block.
			try {
				if (out != null)
					out.close();
			}
			catch (IOException e) {
				LOG.warn(StringTable.get(75889) + Utilities.getStackTraceAsString(e));
				throw e;
			}
		}

		// success starts true and is cleared by either failing step below. A failed delete does
		// not stop the rename attempt, so both warnings can appear.
		boolean success = true;

		// Overwrite the original file
		if (!file.delete()) {
			LOG.warn(StringTable.get(75951));
			success = false;
		}

		// If the rename fails after the delete succeeded, the new contents remain only in the
		// temporary file and the target no longer exists.
		if (!tmp.renameTo(file)) {
			LOG.warn(StringTable.get(76013));
			success = false;
		}

		if (success) {
			LOG.debug(StringTable.get(76066) + webPath + StringTable.get(4822));

			if (SystemGlobals.hasEnterpriseFeatures()) {
				// The checksum comes from re-reading the renamed file, so it covers the encoded
				// bytes on disk rather than the characters in contents.
				long checksum = fileChecksum(file);

				ClusterNotifier.getInstance().publishFile(webPath, "" + checksum);
			}
		}

		return success;
	}


	/**
	 * <p>Perform a simple write of a String to a File. 
	 *
	 * @param contents data to write
	 * @param file to write to
	 * @param append based on whether the file is to be appended or not
	 * @throws java.io.IOException file i/o exception
	 */
	public static void writeString(String contents, File file, boolean append)
	throws IOException {
		// With append true the encoded bytes go after the existing contents; otherwise the file is
		// truncated first.
		FileOutputStream stream = new FileOutputStream(file, append);
		stream.write(contents.getBytes(SystemGlobals.getCharacterEncoding()));
		stream.close();
	}

	/**
	 * <p>Open input stream for reading bytes.
	 * @param option file Option
	 * @return stream of bytes from file Option
	 * @throws java.io.IOException file i/o exception
	 */
	public static FileInputStream openBytesStream(Option option) throws IOException {
		// Goes through resolveInBase, so Option values pointing outside the system home throw
		// IOException instead of opening.
		File file = resolveInBase(option.getValue());
		return new FileInputStream(file);
	}


	public static FileInputStream openFile(File file) throws IOException {
		// Absolute files are opened as given. A relative one keeps only its last name component
		// under the system home, so new File("a/b.txt") opens home/b.txt and the a directory is
		// ignored.
		if (file.isAbsolute()) {
			return new FileInputStream(file);
		}
		else {
			File base = new File(SystemGlobals.getSystemHome());
			File f = new File(base, file.getName());
			return new FileInputStream(f);
		}

	}
	//-------------------------------------------------------------------------
	// Reading
	//-------------------------------------------------------------------------
	/**
	 * <p>Returns as a ByteArrayInputStream contents specified in file Option
	 * 
	 * @param option descriptor object representing file.
	 * @return contents of file as ByteArrayInputStream
	 * @throws java.io.IOException file i/o exception
	 */
	public static ByteArrayInputStream openBytes(Option option) throws IOException {
		// The whole file is loaded into memory by readBytes, so the returned stream holds no open
		// file.
		byte[] buf = readBytes(resolveInBase(option.getValue()));
		return new ByteArrayInputStream(buf);
	}


	/**
	 * <p>Reads text in a files specified using option
	 * @param option file Option
	 * @return contents of file
	 * @throws java.io.IOException file i/o exception
	 */
	public static StringBuffer readText(Option option) throws IOException {
		// Lines are joined with entry 68806 between them but not after the last. A file holding a,
		// newline, b, newline yields a, the entry, b, and the file's own line terminators are
		// dropped. An empty file gives an empty buffer.
		final StringBuffer buffer = new StringBuffer();

		BufferedReader reader = null;
		try {
			FileInputStream stream = openBytesStream(option);
			reader = new BufferedReader(
					new InputStreamReader(stream, SystemGlobals.getCharacterEncoding()));
			String nextLine = reader.readLine();
			while (nextLine != null) {
				buffer.append(nextLine);
				nextLine = reader.readLine();
				if (nextLine != null)
					buffer.append(StringTable.get(68806));
			}
		}
		catch (IOException e) {
			// Failures are logged with the Option's name and rethrown unchanged; the finally block
			// still closes the reader.
			LOG.warn(StringTable.get(75673) + option.getName() + StringTable.get(75745) + Utilities.getStackTraceAsString(e));
			throw e;
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {
				LOG.warn(StringTable.get(75750) + Utilities.getStackTraceAsString(e));
				throw e;
			}
		}

		return buffer;
	}


	/**
	 * Same line joining as readText(Option), but the file is opened through openFile.
	 * resolveInBase is therefore not applied, and relative paths collapse to a name under the
	 * system home.
	 */
	public static StringBuffer readText(File file) throws IOException {
		final StringBuffer buffer = new StringBuffer();

		BufferedReader reader = null;
		try {
			FileInputStream stream = openFile(file);
			reader = new BufferedReader(
					new InputStreamReader(stream, SystemGlobals.getCharacterEncoding()));
			String nextLine = reader.readLine();
			while (nextLine != null) {
				buffer.append(nextLine);
				nextLine = reader.readLine();
				if (nextLine != null)
					buffer.append(StringTable.get(68806));
			}
		}
		catch (IOException e) {
			LOG.warn(StringTable.get(75673) + file.getName() + StringTable.get(75745) + Utilities.getStackTraceAsString(e));
			throw e;
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {
				LOG.warn(StringTable.get(75750) + Utilities.getStackTraceAsString(e));
				throw e;
			}
		}

		return buffer;
	}



	// ******************************************************
	// Raw Data Storage
	// ******************************************************


	public static String buildRootKey() {
		StringBuffer buffer = newKeyBuffer();
		// newKeyBuffer's prefix, then entry 75640, entry 1716 and the marker entry; the result
		// equals buildDefaultKey's string.
		buffer.append(StringTable.get(75640));
		buffer.append(StringTable.get(1716)).append(StringTable.get(1754));

		return buffer.toString();
	}

	/**
	 * Like buildRootKey, but the caller's id goes in the last slot; the id is appended as given.
	 */
	public static String buildKeyFor(String id) {
		StringBuffer buffer = newKeyBuffer();
		buffer.append(StringTable.get(75640));
		buffer.append(StringTable.get(1716)).append(id);

		return buffer.toString();
	}



	/**
	 * Directory to hold the raw data default files.
	 * @return Directory for the default files.
	 */
	public static File getRawDataDefaultDir() {
		// The default tree is the raw-data root, then entry 75640, then the marker entry.
		File baseDir = getRawDataRoot();
		File defaultDir = new File( baseDir, StringTable.get(75640));

		File file = new File( defaultDir, StringTable.get(1754));

		// only the parent directory is checked before creating
		if (!defaultDir.exists()) file.mkdirs();

		return file;
	}

	/**
	 * Directory to use to store the raw data custom files.
	 * @return Directory to use to store the custom files.
	 */
	public static File getRawDataCustomDir() {
		// Creates the whole chain up to the marker-named leaf when the leaf is missing, because
		// mkdirs also creates missing parents.
		File baseDir = getRawDataRoot();
		File customDir = new File( baseDir, StringTable.get(75659));
		File file = new File( customDir, StringTable.get(1754));

		if (!file.exists()) file.mkdirs();

		return file;
	}

	/**
	 * Directory to use to store the raw data other files.
	 * @return Directory to use to store the other files.
	 */
	public static File getRawDataOtherDir() {
		// Same pattern as getRawDataCustomDir, under entry 75647.
		File baseDir = getRawDataRoot();
		File otherDir = new File( baseDir, StringTable.get(75647));
		File file = new File( otherDir, StringTable.get(1754));

		if (!file.exists()) file.mkdirs();

		return file;
	}

	/**
	 * Directory to use to store the raw data extra files.
	 * @return Directory to use to store the extra files.
	 */
	public static File getRawDataExtraDir() {
		// Same pattern as getRawDataCustomDir, under entry 75652.
		File baseDir = getRawDataRoot();
		File extraDir = new File( baseDir, StringTable.get(75652));
		File file = new File( extraDir, StringTable.get(1754));

		if (!file.exists()) file.mkdirs();

		return file;
	}

	/**
	 * get file directory for custom files
	 * @return custom dir
	 */
	public static File getRawDataCustomBaseDir() {
		// Returns the custom parent itself, one level above the directory getRawDataCustomDir
		// returns.
		File root = getRawDataRoot();
		File baseDir = new File( root, StringTable.get(75659));

		if (!baseDir.exists()) baseDir.mkdirs();

		return baseDir;
	}


	/**
	 * Creates a resource key used to retrieve a custom resource.
	 * Returns: String representing the resource key
	 */
	public static String buildCustomKey() {
		// The key segments mirror getRawDataCustomDir's directories: entry 75659, then the marker
		// entry, after newKeyBuffer's prefix.
		StringBuffer buffer = newKeyBuffer();
		buffer.append(StringTable.get(75659));
		buffer.append(StringTable.get(1716)).append(StringTable.get(1754));

		return buffer.toString();
	}

	/**
	 * Creates a resource key used to retrieve an extra resource.
	 * Returns: String representing the resource key
	 */
	public static String buildExtraKey() {
		// Key counterpart of getRawDataExtraDir: entry 75652, then the marker entry.
		StringBuffer buffer = newKeyBuffer();
		buffer.append(StringTable.get(75652));
		buffer.append(StringTable.get(1716)).append(StringTable.get(1754));

		return buffer.toString();
	}

	/**
	 * Creates a resource key used to retrieve an other resource.
	 * Returns: String representing the resource key
	 */
	public static String buildOtherKey() {
		// Key counterpart of getRawDataOtherDir: entry 75647, then the marker entry.
		StringBuffer buffer = newKeyBuffer();
		buffer.append(StringTable.get(75647));
		buffer.append(StringTable.get(1716)).append(StringTable.get(1754));

		return buffer.toString();
	}

	/**
	 * Creates a resource key used to retrieve a default resource.
	 * Returns: String representing the resource key
	 */
	public static String buildDefaultKey() {
		StringBuffer buffer = newKeyBuffer();
		buffer.append(StringTable.get(75640));
		buffer.append(StringTable.get(1716)).append(StringTable.get(1754));

		return buffer.toString();
	}

	/**
	 * Attempt to delete all files and directories from a specified directory.
	 * If a file is encountered then the file is deleted, if a directory then
	 * recursion through deleteContents(File)
	 * Parameter: File - directory to delete 
	 */
	public static void deleteContents(File f) {
		// A plain file or a missing path returns at once without deleting anything.
		if (!f.isDirectory()) {
			return;
		}

		File[] files = f.listFiles();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Children are emptied before their own delete, because File.delete fails on a
			// non-empty directory. The directory passed in is emptied but never deleted itself.
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}

	/**
	 * Checks for the specified directories existence, if not exist
	 * directories to target are created
	 * Throws: IOException 
	 */
	public static void ensureDirectory(File dir) throws IOException {
		// mkdirs also creates missing parents; an existing directory is left as it is.
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Makes sure the parent directories for a specified file exist, if not exist
	 * parent directories are created then try and create the new file
	 * Throws: IOException, NullPointerException (argument is null)
	 */
	public static void ensureFile(File file) throws IOException {
		if (file == null) {
			throw new NullPointerException(StringTable.get(75600));
		}

		// Ensure the parent directory exists
		FileStorage.ensureDirectory(file.getParentFile());

		// createNewFile leaves an existing file untouched, so repeated calls change nothing.
		if (!file.exists()) {
			file.createNewFile();
		}
	}

	/**
	 * Creates a zip file holding a single entry
	 * Throws: IOException
	 */
	public static void zipFile(String newZipFile,String fileToBeZiped, String zippedFileName) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(newZipFile));
		// Level 9 is Deflater's best-compression setting.
		zos.setLevel(9);

		FileInputStream fis = new FileInputStream(fileToBeZiped);
		// The archive holds exactly one entry, named zippedFileName regardless of the source
		// file's own name.
		zos.putNextEntry(new ZipEntry(zippedFileName));

		byte[] buffer = new byte[1024];
		int n = 0;
		while (true) {
			n = fis.read(buffer);
			// A read count of zero or -1 ends the copy.
			if (n > 0){
				zos.write(buffer, 0, n);
			} else {
				break;
			}
		}
		zos.closeEntry();
		fis.close();
		zos.flush();
		zos.close();
	}

	/**
	 * Stores the data read from the stream.  If the name is present
	 * then that is used for the result stored file otherwise a unique name is
	 * generated
	 * Throws: IOException
	 */
	public static File saveStream(InputStream in, String name) throws IOException {
		File tempDir = getTempUploadDir();
		File file = null;

		// A null name gets a timestamp-based file in the temp upload directory. A given name is
		// placed directly in that directory; createNewFile keeps an existing file, which the
		// FileOutputStream below then truncates.
		if (name == null) {
			file = createUniqueFile();
		} else {
			file = new File(tempDir,name);
			file.createNewFile();
		}

		BufferedInputStream bis = new BufferedInputStream(in);
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		byte[] buff = new byte[8192];
		int bytesRead = 0;
		while ((bytesRead = bis.read(buff,0,8192)) != -1) {
			bos.write(buff, 0, bytesRead);
		}
		bos.close();

		// The caller's stream is closed here, so callers must not reuse it.
		in.close();

		return file;
	}

	public static File getTempUploadDir() {
		// The system home, then entry 75589, then entry 75595; writeFile also uses entry 75595 as
		// its temp-file prefix.
		File baseDir = new File(SystemGlobals.getSystemHome());
		File uploadDir = new File(baseDir, StringTable.get(75589));
		File tempDir = new File(uploadDir, StringTable.get(75595));

		if (!tempDir.exists())
			tempDir.mkdirs();

		return tempDir;
	}


	/**
	 * Every raw-data key starts with entry 1716, entry 1732, entry 1716; callers append a tree
	 * segment, entry 1716 again and a final id or the marker entry.
	 */
	private static StringBuffer newKeyBuffer() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringTable.get(1716));
		buffer.append(StringTable.get(1732));
		buffer.append(StringTable.get(1716));

		return buffer;
	}

	/**
	 * Creates the target directory if needed, then streams the input to parentDir/name in
	 * 8192-byte chunks. The CRC32 sits in the CheckedInputStream beneath the buffer, so it covers
	 * every byte pulled from the source; the loop runs to end of stream, so that is exactly what
	 * was written. The web path is path followed by name.
	 */
	private static void copyWithChecksum(InputStream in, File parentDir, String path, String name) throws IOException {
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		File file = new File(parentDir, name);

		String webPath = new StringBuffer().append(path).append(name).toString();

		CheckedInputStream checked = new CheckedInputStream(in, new CRC32());
		BufferedInputStream buffer = new BufferedInputStream(checked);
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream output = new BufferedOutputStream(fos);

		int bytesRead = 0;
		byte[] buff = new byte[8192];

		while ((bytesRead = buffer.read(buff, 0, 8192)) != -1) {
			output.write(buff, 0, bytesRead);
		}

		// Read after the loop so the checksum includes the final chunk; below it is published as a
		// decimal string.
		long checksum = checked.getChecksum().getValue();

		output.close();
		// The caller's stream is closed here along with the file output.
		in.close();

		if (SystemGlobals.hasEnterpriseFeatures()) {
			ClusterNotifier.getInstance().publishFile(webPath, "" + checksum);
		}
	}

	/**
	 * Reads the whole file only to drive the CRC32; finally closes the stream even if a read
	 * throws.
	 */
	private static long fileChecksum(File file) throws IOException {
		CheckedInputStream checked = new CheckedInputStream(new FileInputStream(file), new CRC32());
		try {
			byte[] buff = new byte[8192];
			while (checked.read(buff, 0, 8192) != -1) {
			}
			return checked.getChecksum().getValue();
		}
		finally {
			checked.close();
		}
	}

	/**
	 * Timestamp first, then prefix: millis 1000 and prefix p give 1000p. Two calls within the same
	 * millisecond produce the same name, and createUniqueFile retries to get past that.
	 */
	private static String uniqueName(String prefix) {
		StringBuffer tmp = new StringBuffer();
		long time = System.currentTimeMillis();
		tmp.append(time);
		tmp.append(prefix);
		return tmp.toString();
	}

	public static File createUniqueFile() throws IOException {
		// Entry 1806 is the default text appended after the timestamp.
		return createUniqueFile(StringTable.get(1806));
	}

	/** This creates a unique file by testing to make sure that
	 *  one doesn't exist before we use it.  The files are all
	 *  created with the following format:
	 *  timestamp + prefix
	 */
	public static File createUniqueFile(String prefix) throws IOException {
		// Each attempt calls createNewFile, which atomically fails when the name already exists,
		// then sleeps 1 ms so the next attempt sees a later timestamp. The loop stops at the first
		// success or after MAX_RETRIES tries.
		boolean created = false;
		File file = null;
		int retries = 0;
		while (!created && retries < MAX_RETRIES) {			
			file = new File(getTempUploadDir(), uniqueName(prefix));
			created = file.createNewFile();
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) { }
			retries++;
		}
		return file;
	}

	/**
	 * helper method copies the contents of one file to another
	 * @param originalSrc the original src file
	 * @param copyDest the copy dest file
	 * @throws Exception thrown if there is an error getting the file streams
	 */
	public static void copyFile(File originalSrc, File copyDest)
			throws Exception {
		// Copies in 1024-byte chunks; an existing destination is truncated first.
		FileInputStream is = new FileInputStream(originalSrc);
		FileOutputStream os = new FileOutputStream(copyDest);
		byte[] buffer = new byte[1024];
		int length = 0;
		while ((length = is.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}
		is.close();
		os.close();
	}

	/**
	 * Sizes the array from file.length() up front; files over Integer.MAX_VALUE bytes are refused
	 * with an IOException before any read.
	 */
	private static byte[] readBytes(File file) throws IOException {

		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			// Too large so bomb
			throw new IOException(StringTable.get(1790));
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the offset advances by each count until the
		// array is full or -1 signals end of file. A file that shrank after length() was taken
		// leaves the array's tail zero-filled.
		while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		is.close();
		return bytes;
	}

	/* ------------------------------------------------------------------------- */
	/* Private */
	/* ------------------------------------------------------------------------- */

	private static File getBaseDir() {
		// The system home is both the base for web paths and the root of every tree here.
		return new File(SystemGlobals.getSystemHome());
	}

	/**
	 * Both paths are canonicalized, which resolves dot-dot segments and symbolic links, before the
	 * containment test. The separator is appended to the base so that a sibling sharing its prefix
	 * is rejected. With base /srv/home, /srv/home/x passes and /srv/home2/x fails, and ../x
	 * resolves to /srv/x and throws. The base itself is allowed, and the File is returned
	 * uncanonicalized.
	 */
	private static File resolveInBase(String webPath) throws IOException {
		File base = getBaseDir();
		File file = new File(base, webPath);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Path is outside the base directory: " + webPath);
		}
		return file;
	}

	private static String getSeparator() {
		// Entry 1783 starts every web path and is also the directory name that getStorageRoot adds
		// under the system home.
		return StringTable.get(1783);
	}

	private static Option[] listOptions(
			File parentDir, String parentPath, FileFilter filter, boolean enabled) {
		// A missing or non-directory parent yields an empty array rather than null.
		if (!parentDir.exists() || !parentDir.isDirectory()) {
			return new Option[0];
		}

		File[] files = null;
		if (filter != null) {
			files = parentDir.listFiles(filter);
		}
		else {
			// A null filter falls back to listing plain files only.
			files = parentDir.listFiles(new NonDirectoryFilter());
		}

		Option[] options = new Option[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			// Each Option gets the display name, the web path later passed to resolveInBase, and
			// the enabled flag. listFiles defines no order, so the array follows whatever order
			// the file system returns.
			options[i] = new Option(name, parentPath + name, enabled);
		}

		return options;
	}


	private static File getSharedTemplatesDir() {
		File root = getStorageRoot();
		// Storage root, then entry 1768, then the marker entry; the directory is created on first
		// use.
		File templateDir = new File(root, StringTable.get(1768));
		File sharedDir = new File(templateDir, StringTable.get(1754));

		if (!sharedDir.exists())
			sharedDir.mkdirs();

		return sharedDir;
	}


	private static File getUserTemplatesDir(long userId) {
		File root = getStorageRoot();
		File templateDir = new File(root, StringTable.get(1768));
		// The user id as a decimal string names the per-user directory; user 42 maps to storage
		// root, entry 1768, 42.
		File userDir = new File(templateDir, "" + userId);

		if (!userDir.exists())
			userDir.mkdirs();

		return userDir;
	}


	private static File getSharedReportsDir() {
		File root = getStorageRoot();
		// Storage root, then entry 1761, then the marker entry.
		File reportDir = new File(root, StringTable.get(1761));
		File sharedDir = new File(reportDir, StringTable.get(1754));

		if (!sharedDir.exists())
			sharedDir.mkdirs();

		return sharedDir;
	}


	private static File getUserReportsDir(long userId) {
		File root = getStorageRoot();
		// Storage root, then entry 1761, then the decimal user id.
		File reportDir = new File(root, StringTable.get(1761));
		File userDir = new File(reportDir, "" + userId);

		if (!userDir.exists())
			userDir.mkdirs();

		return userDir;
	}

	private static File getSharedPollsDir() {
		File root = getStorageRoot();
		// The local named reportDir actually holds the polls parent, entry 1732.
		File reportDir = new File(root, StringTable.get(1732));
		File sharedDir = new File(reportDir, StringTable.get(1754));

		if (!sharedDir.exists())
			sharedDir.mkdirs();

		return sharedDir;
	}


	private static File getUserPollsDir(long userId) {
		File root = getStorageRoot();
		File reportDir = new File(root, StringTable.get(1732));
		// Storage root, then entry 1732, then the decimal user id.
		File userDir = new File(reportDir, "" + userId);

		if (!userDir.exists())
			userDir.mkdirs();

		return userDir;
	}


	private static File getSharedReportsFilesDir() {
		File root = getStorageRoot();
		// Storage root, then entry 1749, then the marker entry.
		File filesDir = new File(root, StringTable.get(1749));
		File sharedDir = new File(filesDir, StringTable.get(1754));

		if (!sharedDir.exists())
			sharedDir.mkdirs();

		return sharedDir;
	}


	private static File getUserReportsFilesDir(long userId) {
		File root = getStorageRoot();
		File filesDir = new File(root, StringTable.get(1749));
		// Storage root, then entry 1749, then the decimal user id.
		File userDir = new File(filesDir, "" + userId);

		if (!userDir.exists())
			userDir.mkdirs();

		return userDir;
	}

	private static File getStorageRoot() {
		// The system home plus the separator entry; the template, report, poll and report-file
		// trees all hang below it.
		File base = new File(SystemGlobals.getSystemHome());
		return new File(base, getSeparator()); 
	}

	private static File getExcelDir() {
		File base = new File(SystemGlobals.getSystemHome());
		// The system home plus entry 1741.
		return new File(base, StringTable.get(1741));
	}

	private static File getRawDataRoot() {
		// The raw-data root is the system home plus entry 1732, the same entry that newKeyBuffer
		// puts in every key.
		File base = getBaseDir();
		return new File(base, StringTable.get(1732));
	}

}
