package com.bridalix.survey.business;

import com.google.common.io.Files;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.CssFileFilter;
import com.bridalix.util.ImageFileFilter;
import com.bridalix.util.TemplateFileFilter;
import com.bridalix.util.UploadedFileFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * Helper class that provides methods for writing into upload folder.
 * <p>
 * <b>Folder hierarchy of the upload folder:</b>
 * 
 * <pre>
 * upload/
 *    - temp/
 *    - css/
 *       - [userId]/
 *         - css files
 *       - common/
 *         - css files
 *    - images/
 *       - [userId]/
 *         - images files
 *       - common/
 *         - images files
 *    - file/
 *       - [userId]/
 *         - files
 *       - common/
 *         - files
 *    - template/
 *       - [userId]/
 *         - files
 *       - common/
 *         - files
 * </pre>
 */
public class FileManager
{
    /**
     * Relative paths and cluster keys are always built with "/", whatever the platform's own
     * separator is.
     */
    private static final String PATH_SEPARATOR = "/";

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.FileManager");

    private static FileManagerListener fileHelper = new FileManagerListener();

    public static final String FORMAT_XLS = "xls";
    public static final String FORMAT_PDF = "pdf";
    public static final String FORMAT_HTML = "html";
    public static final String FORMAT_ZIP = "zip";

    public static final String EXT_XML = ".xml";
    public static final String EXT_ZIP = ".zip";
    public static final String EXT_TXT = ".txt";
    public static final String EXT_CSV = ".csv";
    public static final String EXT_SAV = ".sav";
    public static final String EXT_TMP = ".tmp";
    public static final String EXT_PDF = ".pdf";
    public static final String EXT_PROPERTIES = ".properties";

    public static final String TEMPLATE_FOLDER = "template";
    public static final String REPORT_FOLDER = "report";
    public static final String REPORT_PORTAL_FOLDER = "report_portal";
    public static final String POLL_FOLDER = "poll";
    public static final String SURVEY_FOLDER = "survey";
    public static final String REPORTS_FOLDER = "reports";
    public static final String REPORTS_FILES_FOLDER = "reports/files";
    public static final String HTML_FOLDER = "html";
    public static final String PDF_FOLDER = "pdf";
    public static final String EXCEL_FOLDER = "excel";
    public static final String RAW_DATA_FOLDER = "raw_data";
    public static final String SPSS_FOLDER = "spss";
    public static final String TEMPLATE_DIR = "template";
    public static final String CSS_FOLDER = "css";
    public static final String COMMON_FOLDER = "common";
    public static final String WEB_INF_FOLDER = "WEB-INF";
    public static final String CLASSES_FOLDER = "classes";
    public static final String I18N_FOLDER = "i18n";
    public static final String FILE_FOLDER = "file";
    public static final String UPLOAD_FOLDER = "upload";
    public static final String IMAGES_FOLDER = "images";
    public static final String TEMP_FOLDER = "temp";
    public static final String ADMIN_FOLDER = "admin";
    public static final String TEMP_DIR = "temp";

    private static final String SURVEY_XML_CACHE_FOLDER_NAME = "surveyXmlCache";
    private static final String FAILED_INTERVIEWER_DATA_FOLDER_NAME = "failedInterviewerData";

    public static final String SURVEYS_FOLDER = "surveys";
    public static final String LOG_FOLDER = "log";
    public static final String LOG_FILE_NAME = "opinio.log";

    /**
     * Both path separators are included, so a valid name cannot reach into a subfolder by its
     * separators.
     */
    public static final String[] INVALID_FILENAME_CHARS = new String[] { "\\", "/", ":", "*", "?", "\"", "<", ">",
            "|" };

    public static final String TEMPLATE_IMAGE1_NAME = "template_image1.gif";
    public static final String TEMPLATE_IMAGE2_NAME = "template_image2.jpg";

    private static final String URL_SEPARATOR = "/";

    /**
     * Upper bound on attempts in createUniqueFile.
     */
    private static final int MAX_RETRIES = 10;

    public static boolean isCommonFolder(String folderName)
    {
        // This is a plain substring test, so any name containing "common" anywhere counts as
        // common. A null name throws.
        if (folderName.indexOf(COMMON_FOLDER) != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Check if folder_ contains user id.
     * 
     * @param user
     *            User
     * @param folderPath
     *            String
     * @return boolean
     */
    public static boolean containsUserId(User2 user, String folderPath)
    {
        boolean result = true;

        if (folderPath == null)
        {
            return false;
        }

        long userId = user.getUserId();

        // The id is matched with a separator on both sides, so user 7 matches ".../css/7/..." but
        // not ".../css/17/..." or a path ending in "/7" with no trailing separator. A null path
        // gives false, but a null user throws.
        if (folderPath.indexOf(PATH_SEPARATOR + userId + PATH_SEPARATOR) > -1)
        {
            result = Boolean.TRUE.booleanValue();
        }
        else
        {
            result = Boolean.FALSE.booleanValue();
        }

        return result;
    }

    /**
     * Check whether the <tt>name</tt> contains any invalid chars.
     * 
     * @param name
     *            String
     * @return boolean
     */
    public static boolean isValidFileName(String name)
    {
        // A name passes only if it has none of the listed characters. These include both path
        // separators and the characters Windows reserves in file names.
        for (int i = 0; i < INVALID_FILENAME_CHARS.length; i++)
        {
            if (name.indexOf(INVALID_FILENAME_CHARS[i]) != -1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether css file exists.
     * 
     * @param user
     *            User
     * @param fileName
     *            String
     * @param isCommon
     *            boolean
     * @return boolean
     */
    public static boolean cssFileExists(User2 user, String fileName, boolean isCommon)
    {
        long userId = user.getUserId();
        File commonFolder = null;
        if (isCommon)
        {
            commonFolder = getCssCommonFolder();
        }
        else
        {
            commonFolder = getCssUserFolder(userId);
        }

        return new File(commonFolder, fileName).exists();
    }

    /**
     * Check whether image file exists.
     * 
     * @param user
     *            User
     * @param fileName
     *            String
     * @param isCommon
     *            boolean
     * @return boolean
     */
    public static boolean imageFileExists(User2 user, String fileName, boolean isCommon)
    {
        long userId = user.getUserId();
        File commonFolder = null;
        if (isCommon)
        {
            commonFolder = getImagesCommonFolder();
        }
        else
        {
            commonFolder = getImagesUserFolder(userId);
        }

        return new File(commonFolder, fileName).exists();
    }

    /**
     * Check whether template file exists.
     * 
     * @param user
     *            User
     * @param fileName
     *            String
     * @param isCommon
     *            boolean
     * @return boolean
     */
    public static boolean templateFileExists(User2 user, String fileName, boolean isCommon)
    {
        long userId = user.getUserId();
        File commonFolder = null;
        if (isCommon)
        {
            commonFolder = getTemplateCommonFolder();
        }
        else
        {
            commonFolder = getTemplateUserFolder(userId);
        }

        return new File(commonFolder, fileName).exists();
    }

    /**
     * Check whether uploaded file exists.
     * 
     * @param user
     *            User
     * @param fileName
     *            String
     * @param isCommon
     *            boolean
     * @return boolean
     */
    public static boolean uploadedFileExists(User2 user, String fileName, boolean isCommon)
    {
        long userId = user.getUserId();
        File commonFolder = null;
        if (isCommon)
        {
            commonFolder = getFileCommonFolder();
        }
        else
        {
            commonFolder = getFileUserFolder(userId);
        }

        return new File(commonFolder, fileName).exists();
    }

    /**
     * @param user
     *            User
     * @param content
     *            an InputStream whose contents should be written out to disk.
     * @param filename
     *            the name of the file within the target folder.
     * @param isCommon
     *            boolean
     */
    public static void saveCssFile(User2 user, InputStream content, String filename, boolean isCommon)
    {
        long userId = user.getUserId();
        // the target folder and its path relative to the system home
        File folder = null;
        String prevPath = null;
        if (isCommon)
        {
            folder = getCssCommonFolder();
            // The relative path must name the same folder as the File above, or the cluster key
            // points elsewhere. For user 7 it is "upload/css/7/".
            prevPath = getUploadFolderName() + PATH_SEPARATOR + CSS_FOLDER + PATH_SEPARATOR + COMMON_FOLDER
                    + PATH_SEPARATOR;
        }
        else
        {
            folder = getCssUserFolder(userId);
            prevPath = getUploadFolderName() + PATH_SEPARATOR + CSS_FOLDER + PATH_SEPARATOR + userId + PATH_SEPARATOR;

        }
        saveWithChecksum(content, folder, prevPath, filename);
    }

    /**
     * @param user
     *            User
     * @param content
     *            an InputStream whose contents should be written out to disk.
     * @param filename
     *            the name of the file within the target folder.
     * @param isCommon
     *            boolean
     */
    public static void saveImageFile(User2 user, InputStream content, String filename, boolean isCommon)
    {
        long userId = user.getUserId();
        // the target folder and its path relative to the system home
        File folder = null;
        String prevPath = null;
        if (isCommon)
        {
            folder = getImagesCommonFolder();
            prevPath = getUploadFolderName() + PATH_SEPARATOR + IMAGES_FOLDER + PATH_SEPARATOR + COMMON_FOLDER
                    + PATH_SEPARATOR;
        }
        else
        {
            folder = getImagesUserFolder(userId);
            prevPath = getUploadFolderName() + PATH_SEPARATOR + IMAGES_FOLDER + PATH_SEPARATOR + userId + PATH_SEPARATOR;
        }
        saveWithChecksum(content, folder, prevPath, filename);
    }

    /**
     * @param user
     *            User
     * @param content
     *            an InputStream whose contents should be written out to disk.
     * @param filename
     *            the name of the file within the target folder.
     * @param isCommon
     *            boolean
     */
    public static void saveTemplateFile(User2 user, InputStream content, String filename, boolean isCommon)
    {
        long userId = user.getUserId();
        // the target folder and its path relative to the system home
        File folder = null;
        String prevPath = null;
        if (isCommon)
        {
            folder = getTemplateCommonFolder();
            prevPath = getUploadFolderName() + PATH_SEPARATOR + TEMPLATE_DIR + PATH_SEPARATOR + COMMON_FOLDER
                    + PATH_SEPARATOR;
        }
        else
        {
            folder = getTemplateUserFolder(userId);
            prevPath = getUploadFolderName() + PATH_SEPARATOR + TEMPLATE_DIR + PATH_SEPARATOR + userId + PATH_SEPARATOR;
        }
        saveWithChecksum(content, folder, prevPath, filename);
    }

    /**
     * @param user
     *            User
     * @param content
     *            an InputStream whose contents should be written out to disk.
     * @param filename
     *            the name of the file within the target folder.
     * @param isCommon
     *            boolean
     */
    public static void saveUploadedFile(User2 user, InputStream content, String filename, boolean isCommon)
    {
        long userId = user.getUserId();
        // the target folder and its path relative to the system home
        File folder = null;
        String prevPath = null;
        if (isCommon)
        {
            folder = getFileCommonFolder();
            prevPath = getUploadFolderName() + PATH_SEPARATOR + FILE_FOLDER + PATH_SEPARATOR + COMMON_FOLDER
                    + PATH_SEPARATOR;
        }
        else
        {
            folder = getFileUserFolder(userId);
            prevPath = getUploadFolderName() + PATH_SEPARATOR + FILE_FOLDER + PATH_SEPARATOR + userId + PATH_SEPARATOR;
        }
        saveWithChecksum(content, folder, prevPath, filename);
    }

    /**
     * Lists the common css files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getCssCommonFolder
     */
    public static UploadedFile2[] listCommonCssFiles()
    {
        return listFilesAsEntries(getCssCommonFolder(),
                getUploadFolderName() + PATH_SEPARATOR + CSS_FOLDER + PATH_SEPARATOR + COMMON_FOLDER + PATH_SEPARATOR,
                new CssFileFilter(), true);
    }

    /**
     * Lists the common images files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getImagesCommonFolder
     */
    public static UploadedFile2[] listCommonImageFiles()
    {
        return listFilesAsEntries(getImagesCommonFolder(),
                getUploadFolderName() + PATH_SEPARATOR + IMAGES_FOLDER + PATH_SEPARATOR + COMMON_FOLDER + PATH_SEPARATOR,
                new ImageFileFilter(), true);
    }

    /**
     * Lists the common template files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getTemplateCommonFolder
     */
    public static UploadedFile2[] listCommonTemplateFiles()
    {
        return listFilesAsEntries(getTemplateCommonFolder(), getUploadFolderName() + PATH_SEPARATOR + TEMPLATE_DIR
                + PATH_SEPARATOR + COMMON_FOLDER + PATH_SEPARATOR, new TemplateFileFilter(), true);
    }

    /**
     * Lists the common uploaded files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getFileCommonFolder
     */
    public static UploadedFile2[] listCommonUploadedFiles()
    {
        return listFilesAsEntries(getFileCommonFolder(), getUploadFolderName() + PATH_SEPARATOR + FILE_FOLDER
                + PATH_SEPARATOR + COMMON_FOLDER + PATH_SEPARATOR, new UploadedFileFilter(), true);
    }

    /**
     * Lists the css files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getCssUserFolder
     */
    public static UploadedFile2[] listCssFiles(long userId)
    {
        return listFilesAsEntries(getCssUserFolder(userId),
                getUploadFolderName() + PATH_SEPARATOR + CSS_FOLDER + PATH_SEPARATOR + userId + PATH_SEPARATOR,
                new CssFileFilter(), true);
    }

    /**
     * Lists the images files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getImagesUserFolder
     */
    public static UploadedFile2[] listImageFiles(long userId)
    {
        return listFilesAsEntries(getImagesUserFolder(userId),
                getUploadFolderName() + PATH_SEPARATOR + IMAGES_FOLDER + PATH_SEPARATOR + userId + PATH_SEPARATOR,
                new ImageFileFilter(), true);
    }

    /**
     * Lists the template files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getTemplateUserFolder
     */
    public static UploadedFile2[] listTemplateFiles(long userId)
    {
        return listFilesAsEntries(getTemplateUserFolder(userId),
                getUploadFolderName() + PATH_SEPARATOR + TEMPLATE_DIR + PATH_SEPARATOR + userId + PATH_SEPARATOR,
                new TemplateFileFilter(), true);
    }

    /**
     * Lists the uploaded files.
     * 
     * @return array of entries corresponding to the files found in the folder
     * @see #getFileUserFolder
     */
    public static UploadedFile2[] listUploadedFiles(long userId)
    {
        return listFilesAsEntries(getFileUserFolder(userId),
                getUploadFolderName() + PATH_SEPARATOR + FILE_FOLDER + PATH_SEPARATOR + userId + PATH_SEPARATOR,
                new UploadedFileFilter(), true);
    }

    /**
     * Deletes a file in the opinio home. The file is specified as a relative path.
     * 
     * @param uploadedFile
     *            a relative path to the file
     * @return boolean indicating whether the delete succeeded
     */
    public static boolean deleteFile(UploadedFile2 uploadedFile)
    {
        String uploadedFileChecksum = uploadedFile.getChecksum();

        File systemHomeFolder = new File(SystemGlobals.getSystemHome());
        // The checksum field is used as the relative path of the file under the system home.
        File file = new File(systemHomeFolder, uploadedFileChecksum);
        boolean result = file.delete();

        if (result)
        {
            log.debug("FileManager.deleteFile(): file was successfully deleted: '" + uploadedFileChecksum + "'");
        }
        else
        {
            log.debug("FileManager.deleteFile(): could not delete file: '" + uploadedFileChecksum + "'");
        }

        // The cluster is asked to delete even when the local delete failed, so other members can
        // drop a file this node no longer has.
        if (SystemGlobals.hasEnterpriseFeatures())
        {
            ClusterMember.getInstance().castDeleteFile(uploadedFileChecksum);
        }
        return result;
    }

    /**
     * Writes the contents to the file specified as a relative path (checksum).
     * 
     * @param uploadedFile
     *            a relative path to the file
     * @param content
     *            the new file contents
     * @return boolean indicating whether the update succeeded
     */
    @SneakyThrows
    public static boolean updateFile(UploadedFile2 uploadedFile, String content)
    {
        String uploadedFileChecksum = uploadedFile.getChecksum();
        File systemHomeFolder = new File(SystemGlobals.getSystemHome());
        File originalFile = new File(systemHomeFolder, uploadedFileChecksum);

        File parentFolder = originalFile.getParentFile();

        File file = null;
        BufferedWriter br = null;
        try
        {
            // The temp file is created in the same folder as the original so that renameTo stays
            // on one file system. The "temp" prefix meets File.createTempFile's minimum of three
            // characters, and the null suffix gives ".tmp".
            file = File.createTempFile(TEMP_DIR, null, parentFolder);

            FileOutputStream os = new FileOutputStream(file);
            br = new BufferedWriter(new OutputStreamWriter(os, SystemGlobals.getCharacterEncoding()));
            br.write(content);
        }
        catch (IOException e)
        {
            log.warn("FileManager.updateFile(): Error occured while writing file: \n\r"
                    + Utilities.getStackTraceAsString(e));
            // The rethrown IOException reaches callers unchecked through @SneakyThrows, even
            // though the signature declares none.
            throw e;
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
                log.warn("FileManager.updateFile(): Error occured when closing writer: "
                        + Utilities.getStackTraceAsString(e));
                throw e;
            }
        }

        boolean deleteSuccess = true, renameSuccess = true;

        // The original is deleted before the rename because File.renameTo onto an existing target
        // behaves differently on different platforms. If the rename then fails, the original is
        // already gone and the new content stays in the temp file.
        deleteSuccess = !originalFile.exists() || originalFile.delete();
        if (!deleteSuccess)
        {
            log.warn("FileManager.updateFile(): could not delete the original file ");
            deleteSuccess = false;
        }

        renameSuccess = file.renameTo(originalFile);
        if (!renameSuccess)
        {
            log.warn("FileManager.updateFile(): could rename the temp file");
            renameSuccess = false;
        }

        // The cluster is notified only when both the delete and the rename succeeded. On failure
        // this method returns false and does not throw.
        if (deleteSuccess && renameSuccess)
        {
            log.debug("FileManager.updateFile(): file was successfully updated: '" + uploadedFileChecksum + "'");

            if (SystemGlobals.hasEnterpriseFeatures())
            {
                CheckedInputStream cis = new CheckedInputStream(new FileInputStream(originalFile.getAbsolutePath()),
                        new CRC32());
                byte[] buffer = new byte[8192];
                while (cis.read(buffer, 0, buffer.length) != -1)
                {
                }
                cis.close();
                long checksum = cis.getChecksum().getValue();
                ClusterMember.getInstance().castUploadFile(uploadedFileChecksum, checksum + "");
            }

            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * @param content
     *            String
     * @param file
     *            File
     * @param append
     *            boolean
     * @throws IOException
     */
    public static void writeStringToFile(String content, File file, boolean append) throws IOException
    {
        // With append false, an existing file is truncated first. The text is encoded with the
        // system character encoding.
        FileOutputStream fos = new FileOutputStream(file, append);
        fos.write(content.getBytes(SystemGlobals.getCharacterEncoding()));
        fos.close();
    }

    /**
     * Returns an InputStream for reading the given file.
     * 
     * @param uploadedFile
     *            UploadedFile2
     * @return InputStream positioned at the beginning of the file
     * @throws FileNotFoundException
     */
    public static FileInputStream openFileInputStream(UploadedFile2 uploadedFile) throws FileNotFoundException
    {
        File systemHomeFolder = new File(SystemGlobals.getSystemHome());

        // The checksum field holds the path relative to the system home, as built by
        // listFilesAsEntries and saveWithChecksum.
        File file = new File(systemHomeFolder, uploadedFile.getChecksum());
        return new FileInputStream(file);
    }

    public static FileInputStream openFileInputStream(File file) throws FileNotFoundException
    {
        if (file.isAbsolute())
        {
            return new FileInputStream(file);
        }
        else
        {
            // construct the path using system home and return the input stream
            File systemHomeFolder = new File(SystemGlobals.getSystemHome());
            // A relative file keeps only its last name element, so "a/b.txt" opens b.txt directly
            // under the system home and not under "a".
            file = new File(systemHomeFolder, file.getName());
            return new FileInputStream(file);
        }
    }

    /**
     * Reads the contents of the file into a byte array, which is wrapped in an ByteArrayInputStream.
     * 
     * @param uploadedFile
     *            a relative path to the file
     * @return a ByteArrayInputStream wrapping a byte array with the file contents
     */
    public static ByteArrayInputStream readFileAsByteStream(UploadedFile2 uploadedFile)
    {
        File systemHomeFolder = new File(SystemGlobals.getSystemHome());

        File file = new File(systemHomeFolder, uploadedFile.getChecksum());
        byte[] bytes = readFileBytes(file);
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Reads the content of the file.
     * 
     * @param uploadedFile
     *            a relative path to the file
     * @return a StringBuffer with the file content lines separated by '\n' (newline) characters
     */
    @SneakyThrows
    public static StringBuffer readFileToStringBuffer(UploadedFile2 uploadedFile)
    {
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        try
        {
            FileInputStream fileIn = openFileInputStream(uploadedFile);
            br = new BufferedReader(new InputStreamReader(fileIn, SystemGlobals.getCharacterEncoding()));
            // Line breaks are re-joined with "\n" only between lines. A file ending in a newline
            // therefore loses it, "\r\n" endings become "\n", and an empty file gives an empty
            // buffer.
            String line = br.readLine();
            while (line != null)
            {
                buffer.append(line);
                line = br.readLine();
                if (line != null)
                {
                    buffer.append("\n");
                }
            }
        }
        catch (IOException e)
        {
            log.warn("FileManager.getStringBufferForFile(): Error occured while reading file "
                    + uploadedFile.getFileName() + ": \n\r" + Utilities.getStackTraceAsString(e));
            throw e;
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
                log.warn("FileManager.getStringBufferForFile(): Error occured when closing reader: \n\r"
                        + Utilities.getStackTraceAsString(e));
                throw e;
            }
        }

        return buffer;
    }

    @SneakyThrows
    public static StringBuffer readFileToStringBuffer(File file)
    {
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        try
        {
            FileInputStream fileIn = openFileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fileIn, SystemGlobals.getCharacterEncoding()));
            // Same joining as the UploadedFile2 variant. A relative file here is looked up by its
            // bare name under the system home.
            String line = br.readLine();
            while (line != null)
            {
                buffer.append(line);
                line = br.readLine();
                if (line != null)
                {
                    buffer.append("\n");
                }
            }
        }
        catch (IOException e)
        {
            log.warn("FileManager.getStringBufferForFile(): Error occured while reading file " + file.getName()
                    + ": \n\r" + Utilities.getStackTraceAsString(e));
            throw e;
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
                log.warn("FileManager.getStringBufferForFile(): Error occured when closing reader: \n\r"
                        + Utilities.getStackTraceAsString(e));
                throw e;
            }
        }

        return buffer;
    }

    /**
     * Returns the common report folder as relative path.
     * 
     * @return the common report folder as relative path.
     */
    public static String getCommonReportPath()
    {
        StringBuffer path = FileManager.createTemplatePathBuffer();
        path.append(REPORT_FOLDER);
        path.append(PATH_SEPARATOR);
        path.append(COMMON_FOLDER);
        return path.toString();
    }

    /**
     * Returns the report path for the given locale.
     * 
     * @return the report path to be used.
     */
    public static String getReportPath(String locale)
    {
        StringBuffer path = FileManager.createTemplatePathBuffer();
        path.append(REPORT_FOLDER);
        path.append(PATH_SEPARATOR);
        path.append(locale);
        return path.toString();
    }

    /**
     * Creates the common report template folder and returns it.
     * 
     * @return the directory File where the report files are stored.
     */
    public static File ensureCommonReportFolder()
    {
        File templateDir = FileManager.getTemplateRootFolder();
        File reportDir = new File(templateDir, REPORT_FOLDER);
        File reportCommonFolder = new File(reportDir, COMMON_FOLDER);
        if (!reportCommonFolder.exists())
        {
            reportCommonFolder.mkdirs();
        }

        return reportCommonFolder;
    }
    
    public static File ensureCommonReportPortalFolder()
    {
        File templateRoot = getTemplateRootFolder();
        File reportPortalHome = new File(templateRoot, REPORT_PORTAL_FOLDER);
        File reportPortalCommonFolder = new File(reportPortalHome, COMMON_FOLDER);
        if (!reportPortalCommonFolder.exists())
        {
            reportPortalCommonFolder.mkdirs();
        }
        
        return reportPortalCommonFolder;
    }
    
    /**
     * Creates the common poll template folder and returns it.
     * 
     * @return the directory File where the poll files are stored.
     */
    public static File ensureCommonPollFolder()
    {
        File templateFolder = getTemplateRootFolder();
        File pollFolder = new File(templateFolder, POLL_FOLDER);
        File pollCommonFolder = new File(pollFolder, COMMON_FOLDER);
        if (!pollCommonFolder.exists())
        {
            pollCommonFolder.mkdirs();
        }

        return pollCommonFolder;
    }

    /**
     * Creates the common survey template folder and returns it.
     * 
     * @return the directory File where the survey files are stored.
     */
    public static File ensureCommonSurveyFolder()
    {
        File templateFolder = getTemplateRootFolder();
        File surveyFolder = new File(templateFolder, SURVEY_FOLDER);
        File surveyCommonFolder = new File(surveyFolder, COMMON_FOLDER);
        if (!surveyCommonFolder.exists())
        {
            surveyCommonFolder.mkdirs();
        }

        return surveyCommonFolder;
    }

    /**
     * Creates the report portal template folder and returns it.
     * 
     * @return the report portal template folder.
     */
    public static File ensureReportPortalFolder()
    {
        File templateRoot = getTemplateRootFolder();
        File reportPortalHome = new File(templateRoot, REPORT_PORTAL_FOLDER);
        if (!reportPortalHome.exists())
        {
            reportPortalHome.mkdirs();
        }
        return reportPortalHome;
    }

    /**
     * @return the common report portal folder as relative path.
     */
    public static String getCommonReportPortalPath()
    {
        StringBuffer path = createTemplatePathBuffer();
        path.append(REPORT_PORTAL_FOLDER);
        path.append(PATH_SEPARATOR);
        path.append(COMMON_FOLDER);
        return path.toString();
    }

    /**
     * @return the common survey folder as relative path.
     */
    public static String getCommonSurveyPath()
    {
        StringBuffer path = createTemplatePathBuffer();
        path.append(SURVEY_FOLDER);
        path.append(PATH_SEPARATOR);
        path.append(COMMON_FOLDER);
        return path.toString();
    }

    /**
     * @return the common poll folder as relative path.
     */
    public static String getCommonPollPath()
    {
        StringBuffer path = createTemplatePathBuffer();
        path.append(POLL_FOLDER);
        path.append(PATH_SEPARATOR);
        path.append(COMMON_FOLDER);
        return path.toString();
    }

    /**
     * Returns the common report path.
     * 
     * @return the report path without locale included.
     */
    public static String getReportCommonPath()
    {
        // Produces the same string as getCommonReportPath, "/template/report/common".
        StringBuffer path = FileManager.createTemplatePathBuffer();
        path.append(REPORT_FOLDER);
        path.append(PATH_SEPARATOR);
        path.append(COMMON_FOLDER);
        return path.toString();
    }

    /**
     * Deletes all the files and (sub)-folders of the given folder.
     * 
     * @param folder
     *            to be cleared.
     */
    public static void deleteRecursively(File folder)
    {
        // Removes everything under the folder but keeps the folder itself. Anything that is not a
        // directory is left alone.
        if (!folder.isDirectory())
        {
            return;
        }
        File[] files = folder.listFiles();
        int length = files.length;
        for (int i = 0; i < length; i++)
        {
            File file = files[i];
            if (file.isDirectory())
            {
                // Children are emptied before the delete call, because a directory can only be
                // deleted once it is empty.
                deleteRecursively(file);
            }
            file.delete();
        }
    }

    /**
     * Checks the existence of the given folder and creates it if needed. NOTE: Only use this method if you know that the given folder is truly a folder.
     * 
     * @param folder
     *            File
     */
    public static void ensureDirectory(File folder)
    {
        // Uses mkdirs, so missing parents are created too. A failure is not reported.
        if (!folder.exists())
        {
            folder.mkdirs();
        }
    }

    /**
     * Prepares the given file for write operations. The necessary folders are created and the file is created.
     * 
     * @param file
     *            File
     */
    @SneakyThrows
    public static void prepareFile(File file)
    {
        if (file == null)
        {
            throw new NullPointerException("FileManager.prepareFile() file is null.");
        }
        // Creates the missing parent folders and then an empty file. An existing file is left
        // unchanged.
        File folder = file.getParentFile();
        FileManager.ensureDirectory(folder);
        if (!file.exists())
        {
            file.createNewFile();
        }
    }

    /**
     * Creates the given ZIP file with $sourcePath as content using the name $entryName for the entry.
     * 
     * If the given ZIP file already exists it will be erased.
     * 
     * @param zipPath
     * @param sourcePath
     * @param entryName
     */
    public static void zipFile(String zipPath, String sourcePath, String entryName) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        // Level 9 is the highest deflate compression. FileOutputStream truncates any existing
        // archive at zipPath.
        out.setLevel(9);
        FileInputStream in = new FileInputStream(sourcePath);

        out.putNextEntry(new ZipEntry(entryName));

        // Transfer bytes from the file to the ZIP file
        int len;
        byte[] buffer = new byte[1024];
        // The archive holds exactly one entry, under entryName.
        while ((len = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, len);
        }
        // Complete the entry
        out.closeEntry();

        in.close();
        out.flush();
        out.close();
    }

    /**
     * Zips the files of the home folder into a file of the given name in that folder, leaving that name out.
     * 
     * @param pathToExclude
     */
    public static void zipHomeFolder(String pathToExclude)
    {
        int BUFFER = 2048;

        try
        {
            BufferedInputStream originFolder = null;
            String home = Utilities.getHomeFolderPath();

            String homeSynchronization = home + PATH_SEPARATOR + pathToExclude;

            File zipFile = new File(homeSynchronization);
            // Any previous archive is removed first. It is also skipped by name below, so the
            // archive never contains itself.
            zipFile.delete();

            FileOutputStream dest = null;
            dest = new FileOutputStream(homeSynchronization);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
            // get a list of files from the home folder
            String filePath = home;
            // A bare drive name such as "c:" names the current directory of that drive, so a
            // separator is added to list the drive root instead.
            if ("c:".equals(filePath))
            {
                filePath += PATH_SEPARATOR;
            }

            String files[] = new File(filePath).list();

            for (int i = 0; i < files.length; i++)
            {
                if (!pathToExclude.equals(files[i]))
                {
                    // redefine filePath
                    filePath = home + PATH_SEPARATOR + files[i];
                    File fileObject = new File(filePath);
                    // Only top-level regular, readable files are archived. Subfolders and their
                    // contents are left out.
                    if (!fileObject.isDirectory() && fileObject.exists() && fileObject.canRead())
                    {

                        FileInputStream fi = new FileInputStream(filePath);
                        originFolder = new BufferedInputStream(fi, BUFFER);
                        ZipEntry entry = new ZipEntry(files[i]);
                        out.putNextEntry(entry);
                        int count;
                        while ((count = originFolder.read(data, 0, BUFFER)) != -1)
                        {
                            out.write(data, 0, count);
                        }
                        originFolder.close();
                    }
                }
            }
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Saves the given bytes to an file of given name.
     * 
     * @param content
     * @param fileName
     *            may be null, in which case a standard file name is given. In the later case no name clashes may occur
     * @return the written file
     * @throws IOException
     */
    public static File saveStreamToTempFile(InputStream content, String fileName) throws IOException
    {
        File tempFolder = FileManager.getTempFolder();
        File tempFile = null;
        // With no name, a timestamp-named file is created, so two calls do not collide. With a
        // name, the file is placed inside the temp folder or an IOException is thrown.
        if (fileName == null)
        {
            tempFile = FileManager.createTempFile();
        }
        else
        {
            tempFile = resolveInFolder(tempFolder, fileName);
            // createNewFile returns false for an existing file rather than failing, and the stream
            // below then overwrites that file's content.
            tempFile.createNewFile(); // Ensures that the file exists
        }
        BufferedInputStream in = new BufferedInputStream(content);
        FileOutputStream fileOut = new FileOutputStream(tempFile);
        BufferedOutputStream out = new BufferedOutputStream(fileOut);
        int length;
        byte[] buffer = new byte[8192];
        while ((length = in.read(buffer, 0, buffer.length)) != -1)
        {
            out.write(buffer, 0, length);
        }
        out.close();
        // The caller's stream is closed once its content is copied.
        content.close();
        return tempFile;
    }

    /**
     * Returns the folder allocated by the system administrator for the temporary user files. If no folder is configured, the default folder is used and created if it
     * does not exist.
     * 
     * @return the temp folder
     */
    public static File getTempFolder()
    {
        String value = SystemGlobals.getProperty("bridalix.system.tempFolder");
        // A configured temp folder is returned as is and is not created here. Only the default
        // admin/temp folder under the system home is created on demand.
        if (!Utilities.isNullOrEmpty(value))
        {
            return new File(value);
        }

        File adminFolder = new File(getSystemHomeFile(), ADMIN_FOLDER);
        File tempFolder = null;
        tempFolder = new File(adminFolder, TEMP_FOLDER);

        if (!tempFolder.exists())
        {
            tempFolder.mkdirs();
        }

        return tempFolder;
    }

    public static File getSurveyXmlCacheFolder()
    {
        File dir = null;
        // Either the configured path or WEB-INF/surveyXmlCache is used, and it is created if
        // missing in both cases.
        String cacheName = SystemGlobals.getProperty("bridalix.surveyXmlCacheFolder");
        if (Utilities.isNullOrEmpty(cacheName))
        {
            File webInfDir = getWebInfFolder();
            dir = new File(webInfDir, SURVEY_XML_CACHE_FOLDER_NAME);
        }
        else
        {
            dir = new File(cacheName);
        }

        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getFailedInterviewerDataFolder()
    {
        File dir = null;
        // Either the configured path or WEB-INF/failedInterviewerData is used, and it is created
        // if missing in both cases.
        String cacheName = SystemGlobals.getProperty("bridalix.failedInterviewerDataFolder");
        if (Utilities.isNullOrEmpty(cacheName))
        {
            File webInfDir = getWebInfFolder();
            dir = new File(webInfDir, FAILED_INTERVIEWER_DATA_FOLDER_NAME);
        }
        else
        {
            dir = new File(cacheName);
        }

        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getReportsFolder()
    {
        File reportsFolder = null;
        // When the property is unset this string begins with "null", but it is only used in the
        // branch where the property is non-empty. A configured value V gives V/reports, and the
        // default is <system home>/reports.
        String folderAsProperty = SystemGlobals.getProperty("bridalix.system.reportsFolder") + System.getProperty("file.separator") + REPORTS_FOLDER;

        if (log.isDebugEnabled())
        {
            log.debug("SystemGlobals.getProperty(SystemGlobals.PROPERTY_REPORTS_FOLDER)): " + SystemGlobals.getProperty("bridalix.system.reportsFolder"));
            log.debug("FileManager, getFolderForReports(), folderAsProperty: " + folderAsProperty);
        }

        if (Utilities.isNullOrEmpty(SystemGlobals.getProperty("bridalix.system.reportsFolder")))
        {

            reportsFolder = new File(SystemGlobals.getSystemHome() + System.getProperty("file.separator"), REPORTS_FOLDER);
        }
        else
        {
            reportsFolder = new File(folderAsProperty);
        }

        return reportsFolder;
    }

    /**
     * Returns a buffer holding the relative path of the template folder.
     * 
     * @return the buffer
     */
    private static StringBuffer createTemplatePathBuffer()
    {
        // Produces "/template/", with a leading separator. For example getReportPath("en") returns
        // "/template/report/en".
        StringBuffer buffer = new StringBuffer();
        buffer.append(PATH_SEPARATOR);
        buffer.append(TEMPLATE_FOLDER);
        buffer.append(PATH_SEPARATOR);
        return buffer;
    }

    // helper methods

    @SneakyThrows
    private static void saveWithChecksum(InputStream content, File folder, String prevPath, String filename)
    {
        if (!folder.exists())
        {
            folder.mkdirs();
        }
        File file = resolveInFolder(folder, filename);

        // This is the path relative to the system home, for example "upload/css/7/a.css" for user
        // 7. It is the key sent to the cluster and later stored as the checksum of an
        // UploadedFile2.
        String fullPath = prevPath + filename;

        // The CRC32 sees every byte because the buffered reader wraps the checked stream, not the
        // other way round.
        CheckedInputStream check = new CheckedInputStream(content, new CRC32());

        BufferedInputStream in = new BufferedInputStream(check);
        FileOutputStream fileOut = new FileOutputStream(file);
        BufferedOutputStream out = new BufferedOutputStream(fileOut);
        int length = 0;
        final int MAX_BUFFER_SIZE = 8192;
        byte[] buffer = new byte[MAX_BUFFER_SIZE];

        while ((length = in.read(buffer, 0, buffer.length)) != -1)
        {
            out.write(buffer, 0, length);
        }

        // The checksum is only complete after the copy loop has reached end of stream, so this
        // read has to stay after the loop.
        long checksum = check.getChecksum().getValue();

        out.close();
        // The caller's stream is closed here, so callers must not reuse it after saving.
        content.close();

        // Other cluster members are told only after the local file is fully written. They get the
        // relative path and the CRC32 as a decimal string.
        if (SystemGlobals.hasEnterpriseFeatures())
        {
            ClusterMember.getInstance().castUploadFile(fullPath, checksum + "");
        }
    }

    /**
     * Resolves the given name against the folder and makes sure the result lies within that folder.
     * 
     * @param folder
     * @param name
     * @return the resolved file
     * @throws IOException
     *             if the name resolves to a location outside the folder
     */
    private static File resolveInFolder(File folder, String name) throws IOException
    {
        // Resolves the name inside the folder and compares canonical paths, so ".." segments and
        // symbolic links are followed before the check. Path.startsWith compares whole name
        // elements, so a base of /home/upload/css/7 does not contain /home/upload/css/70/a.css. A
        // name that resolves to a sibling (for example "../8/a.css" giving
        // /home/upload/css/8/a.css) or to the folder itself (for example ".") raises IOException.
        // The unresolved File is returned, not the canonical one.
        File file = new File(folder, name);
        Path base = folder.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        if (target.equals(base) || !target.startsWith(base))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Creates a file name from the current time and the given suffix.
     * 
     * @param suffix
     * @return the file name
     */
    private static String timestampedName(String suffix)
    {
        return System.currentTimeMillis() + suffix;
    }

    /**
     * Creates an empty file with the suffix ".tmp" in the temporary file folder.
     * 
     * If this method fails 10 times it will stop trying anymore.
     * 
     * @return the created file
     */
    public static File createTempFile()
    {
        return createUniqueFile(EXT_TMP);
    }

    /**
     * Allocates a file in the temporary file folder that has the given suffix. The name of the file is generated using timestamp. The file will be created and emtpy.
     * 
     * After 10 failed attempts to create the unique file, the method returns the created file, but it will not have a unique name anymore. Check if file exists!
     * 
     * @param suffix
     * @return the allocated file
     */
    @SneakyThrows
    public static File createUniqueFile(String suffix)
    {
        File encapsulatorFile = null;
        boolean ioProblem = true;
        int retries = 0;
        // Makes at most MAX_RETRIES (10) attempts. If all fail, the last File is returned even
        // though createNewFile did not create it, so it may already belong to another file.
        while (ioProblem && retries < MAX_RETRIES)
        {
            retries++;
            // The name is the current time in milliseconds plus the suffix, for example
            // "<millis>.tmp".
            encapsulatorFile = new File(FileManager.getTempFolder(), timestampedName(suffix));
            ioProblem = !encapsulatorFile.createNewFile();
            // Slight delay to ensure that two created files won't have the same name.
            try
            {
                // The 1 ms pause makes the next attempt use a later timestamp and so a different
                // name.
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }
        return encapsulatorFile;
    }

    /**
     * Accepts two files, sourceFile and destinationFile and copies the content of sourceFile to destinationFile.
     * 
     * @param sourceFile
     * @param destinationFile
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException
    {
        // FileOutputStream truncates an existing destination before the copy.
        FileInputStream in = new FileInputStream(sourceFile);
        FileOutputStream out = new FileOutputStream(destinationFile);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, len);

        }
        in.close();
        out.close();
    }

    /**
     * Reads the byte contents of a file.
     * 
     * @param file
     *            File
     * @return byte[]
     */
    @SneakyThrows
    public static byte[] readFileBytes(File file)
    {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();
        // The array length is an int, so files over Integer.MAX_VALUE bytes (about 2 GB) are
        // refused.
        if (length > Integer.MAX_VALUE)
        {
            throw new IOException("File is too big");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // The loop reads until the array is full or the stream ends, because one read may return
        // fewer bytes than asked. If the file shrinks after its length was taken, the tail of the
        // array stays zero.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
        {
            offset += numRead;
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * @return the system home folder
     */
    private static File getSystemHomeFile()
    {
        return new File(SystemGlobals.getSystemHome());
    }

    /**
     * @return the name of the upload folder
     */
    private static String getUploadFolderName()
    {
        return UPLOAD_FOLDER;
    }

    /**
     * @return String
     */
    private static String getReportsFilesFolderName()
    {
        return REPORTS_FILES_FOLDER;
    }

    /**
     * Lists the files in a folder, and creates entries for them.
     * 
     * @return array of entries corresponding to the files found in the folder
     */
    private static UploadedFile2[] listFilesAsEntries(File folder, String prevPath, FileFilter filter, boolean isCommon)
    {
        // A missing folder, or a path that is a plain file, gives an empty array rather than null.
        if (!(folder.exists() && folder.isDirectory()))
        {
            return new UploadedFile2[0];
        }

        File[] files = null;
        if (filter != null)
        {
            files = folder.listFiles(filter);
        }
        else
        {
            // With no filter given, the general uploaded-file filter is applied, so the listing is
            // never unfiltered.
            files = folder.listFiles(new UploadedFileFilter());
        }

        Utilities.sort(files, new Utilities.StringIgnoreCaseCompare());

        UploadedFile2[] entries = new UploadedFile2[files.length];
        String fname = null;
        for (int i = 0; i < files.length; i++)
        {
            fname = files[i].getName();
            // The second argument is prevPath + name, for example "upload/images/common/logo.gif".
            // deleteFile, updateFile and openFileInputStream resolve that against the system home.
            entries[i] = new UploadedFile2(fname, prevPath + fname, isCommon);
        }
        return entries;
    }

    /**
     * Returns the folder of the common css files.
     * 
     * @return File
     */
    private static File getCssCommonFolder()
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, CSS_FOLDER);
        dir = new File(dir, COMMON_FOLDER);

        return dir;
    }

    /**
     * @param userId
     *            long
     * @return File
     */
    private static File getCssUserFolder(long userId)
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, CSS_FOLDER);
        dir = new File(dir, userId + "");
        return dir;
    }

    /**
     * Returns the folder of the common images files.
     * 
     * @return File
     */
    private static File getImagesCommonFolder()
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, IMAGES_FOLDER);
        dir = new File(dir, COMMON_FOLDER);
        return dir;
    }

    /**
     * @param userId
     *            long
     * @return File
     */
    private static File getImagesUserFolder(long userId)
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, IMAGES_FOLDER);
        dir = new File(dir, userId + "");
        return dir;
    }

    /**
     * Returns the folder of the common template files.
     * 
     * @return File
     */
    private static File getTemplateCommonFolder()
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, TEMPLATE_DIR);
        dir = new File(dir, COMMON_FOLDER);
        return dir;
    }

    /**
     * @param userId
     *            long
     * @return File
     */
    private static File getTemplateUserFolder(long userId)
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, TEMPLATE_DIR);
        dir = new File(dir, userId + "");
        return dir;
    }

    /**
     * Returns the folder of the common uploaded files.
     * 
     * @return File
     */
    private static File getFileCommonFolder()
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, FILE_FOLDER);
        dir = new File(dir, COMMON_FOLDER);
        return dir;
    }

    /**
     * @param userId
     *            long
     * @return File
     */
    private static File getFileUserFolder(long userId)
    {
        File parentDir = getUploadFolder();
        File dir = new File(parentDir, FILE_FOLDER);
        dir = new File(dir, userId + "");
        return dir;
    }

    /**
     * Returns the folder where files uploaded by the user are stored.
     * 
     * @return File
     */
    private static File getUploadFolder()
    {
        File homeFolder = new File(SystemGlobals.getSystemHome());
        return new File(homeFolder, getUploadFolderName());
    }

    /**
     * Returns the folder where temporary uploaded files are stored. If the folder does not exist, it will be created.
     * 
     * @return File
     */
    public static File getUploadTempFolder()
    {
        File parentDir = getUploadFolder();
        // Created on demand, unlike the other upload subfolders, which are only created when a
        // file is saved into them.
        File dir = new File(parentDir, TEMP_FOLDER);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    public static Path getUploadTempPath()
    {
        // Absolute path of upload/temp. The folder is created if missing.
        return Paths.get(getUploadTempFolder().getAbsolutePath());
    }

    public static String buildFileUrl(String relativeFilePath, long surveyId, long rid, int qid)
    {
        // substring(1) drops the leading "/", giving a relative URL. For example survey 5,
        // response 9, question 2 and file "x.pdf" give "upload/surveys?s=5&r=9&q=2&file=x.pdf".
        return (FileManager.getSurveysUrlPath().substring(1) + "?s=" + surveyId + "&r=" + rid + "&q=" + qid + "&file=" + relativeFilePath);
    }

    public static File getQuestionFolder(long surveyId, long responseId, int questionId)
    {
        File rFolder = getResponseFolder(surveyId, responseId);
        File dir = new File(rFolder, "" + questionId);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getResponseFolder(long surveyId, long responseId)
    {
        // Passing true creates the surveys upload folder and the survey folder if they are
        // missing, before the response folder is added.
        File accountFolder = getSurveyFolder(surveyId, true);
        File dir = new File(accountFolder, "" + responseId);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getSurveyFolder(long surveyId, boolean defaultIfMissing)
    {
        File surveysF = getSurveysUploadFolder(defaultIfMissing);
        File dir = new File(surveysF, "" + surveyId);
        // The same flag controls creation of both the surveys upload folder and this survey
        // folder. With false, the returned folder may not exist.
        if (defaultIfMissing && !dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the folder where temporary uploaded survey files are stored. If the folder does not exist and if param createIfNeeded is true, it will be created.
     * 
     * @param createIfNeeded
     *            - true to create the folder if it does not exist.
     * @return File - the folder where the survey front file upload is performed.
     * @throws IOException
     */
    @SneakyThrows
    public static File getSurveysUploadFolder(boolean createIfNeeded)
    {
        File surveysUploadFolder = null;
        String value = SystemGlobals.getProperty("bridalix.files.surveysUploadFolder");
        if (Utilities.isNullOrEmpty(value))
        {
            File parentDir = getUploadFolder();
            surveysUploadFolder = new File(parentDir, SURVEYS_FOLDER);

        }
        else
        {
            surveysUploadFolder = new File(value);
        }
        // If the folder cannot be created, an IOException is thrown unchecked through
        // @SneakyThrows after being logged.
        if (createIfNeeded && !surveysUploadFolder.exists())
        {
            boolean worked = surveysUploadFolder.mkdirs();
            if (!worked)
            {
                log.error("FileManager.getUploadSurveysFolder(): could not create folder " + surveysUploadFolder.getAbsolutePath());
                throw new IOException("Error creating survey upload folder");
            }
        }

        return surveysUploadFolder;
    }

    /**
     * Returns the path to the "surveys" folder in the "upload" folder.
     * 
     * @return String
     */
    public static String getSurveysUrlPath()
    {
        return URL_SEPARATOR + UPLOAD_FOLDER + URL_SEPARATOR + SURVEYS_FOLDER;
    }

    public static long getUsableSpace()
    {
        return getSurveysUploadFolder(true).getUsableSpace();
    }

    public static long getTotalSpace()
    {
        return getSurveysUploadFolder(true).getTotalSpace();
    }

    public static long getSurveysFolderSize()
    {
        return FileUtils.sizeOf(getSurveysUploadFolder(true));
    }

    public static long getUploadSurveyFolderSize(long surveyId)
    {
        return FileUtils.sizeOf(getSurveyFolder(surveyId, true));
    }

    @SneakyThrows
    public static void deleteSurveyFolder(long surveyId)
    {
        // Uses false so that deleting a survey never creates the upload folder. A missing survey
        // folder is a no-op.
        File uploadFolder = getSurveysUploadFolder(false);
        File dir = new File(uploadFolder, "" + surveyId);
        if (!dir.exists())
        {
            return;
        }
        FileUtils.deleteDirectory(dir);
    }

    @SneakyThrows
    public static void deleteOldTempFiles(long maxAge)
    {
        // The temp folder is created if missing before it is listed.
        File[] files = getUploadTempFolder().listFiles();
        // Entries last modified before now minus maxAge are removed. forceDelete also removes
        // directories along with their contents.
        long ts = TimeUtil.getLongTime() - maxAge;
        for (File file : files)
        {
            if (file.lastModified() < ts)
            {
                FileUtils.forceDelete(file);
            }
        }
    }

    public static File getReportsFilesFolder()
    {
        File homeFolder = new File(SystemGlobals.getSystemHome());
        return new File(homeFolder, getReportsFilesFolderName());
    }

    public static File getSystemHomeFolder()
    {
        return new File(SystemGlobals.getSystemHome());
    }

    public static File getWebInfFolder()
    {
        File homeDir = new File(SystemGlobals.getSystemHome());
        return new File(homeDir, WEB_INF_FOLDER);
    }

    /**
     * @return the template folder in the system home
     */
    private static File getTemplateRootFolder()
    {
        File homeFolder = getSystemHomeFile();
        return new File(homeFolder, TEMPLATE_FOLDER);
    }

    /**
     * Returns the upload folder disk size in bytes.
     * 
     * @return long
     */
    public static long getUploadDiskSize()
    {
        File folder = getUploadFolder();
        return getRecursiveDiskSize(folder);
    }

    public static long getReportsDiskSize()
    {
        File folder = getReportsFilesFolder();
        return getRecursiveDiskSize(folder);
    }

    private static long getRecursiveDiskSize(File file)
    {
        long totalSize = 0;
        // listFiles returns null for a missing path or a plain file, which counts as size 0. Sizes
        // add up across all nested folders.
        File[] files = file.listFiles();
        if (log.isDebugEnabled())
        {
            log.debug("FileManager.getRecursiveDiskSize(): " + file.getAbsolutePath() + " array size: " + (files == null ? "null" : files.length));
        }
        for (int i = 0; files != null && i < files.length; i++)
        {
            File subFile = files[i];
            if (subFile.isFile())
            {
                totalSize = totalSize + subFile.length();
            }
            else if (subFile.isDirectory())
            {
                totalSize = totalSize + getRecursiveDiskSize(subFile);
            }
        }
        return totalSize;
    }

    public static boolean isExtensionMatchingMimetype(String filename, String mimetype)
    {

        MimeTypes allTypes = MimeTypes.getDefaultMimeTypes();
        MimeType type = null;

        try
        {
            type = allTypes.forName(mimetype);
        }
        catch (MimeTypeException e)
        {
            // A mime type name Tika cannot parse is treated as a mismatch, not as an error for the
            // caller.
            log.error("FileManager.isExtensionMatchingMimetype(): error getting mime type: " + e.getMessage());
            return false;
        }

        // Tika lists extensions with a leading dot, so the dot is added back to the lowercased
        // extension from the last "." on. For example "Report.PDF" becomes ".pdf". A name with no
        // dot yields ".".
        String fileExt = Files.getFileExtension(filename.toLowerCase());
        for (String validExt : type.getExtensions())
        {
            if (validExt.equals("." + fileExt))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Computes the CRC32 checksum of the file contents.
     */
    public static long getCrc32Checksum(File file) throws IOException
    {
        BufferedInputStream bfis = new BufferedInputStream(new FileInputStream(file));
        CRC32 cr = new CRC32();
        int c;
        // Reads byte by byte through a buffer. It gives the same CRC32 value that saveWithChecksum
        // computes for identical content.
        while ((c = bfis.read()) != -1)
        {
            cr.update(c);
        }
        return cr.getValue();
    }

}
