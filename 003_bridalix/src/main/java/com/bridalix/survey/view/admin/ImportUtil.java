/*
 * Opens import data from an uploaded file or a remote URL, checks that the chosen input was given,
 * and copies content into temporary files. Errors go into the caller's ActionMessages under
 * IMPORT_FILE_KEY or IMPORT_URL_KEY and are not thrown. Run validateImportInput before
 * openImportStream, because openImportStream trims importURL without a null check.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

public class ImportUtil {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.ImportUtil");

    public static final String IMPORT_FILE_KEY = "importFile";
    public static final String IMPORT_URL_KEY = "importURL";

    /**
     * open inputStream, according to the import type(importType).
     * If importType is 0, this method will open input file, else input url
     */
    public static InputStream openImportStream(ActionMessages messages, User2 user, int importType, FormFile importFile, String importURL) {
        // inputStream stays null on every failure path; the null check below then adds a
        // fileNotFound message.
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        String fileKey = null;
        // Type 0 means the uploaded file; any other value means the URL.
        if(importType == 0){
            fileKey = IMPORT_FILE_KEY;
            try {
                if(Util.isZipFile(importFile.getFileName())){
                    zipInputStream = new ZipInputStream(importFile.getInputStream());
                    // getNextEntry moves the stream to the first entry in the archive, so reads
                    // return only that entry and any later entries are ignored.
                    zipInputStream.getNextEntry();
                    inputStream = zipInputStream;
                }else {
                    inputStream = importFile.getInputStream();
                }
            } catch (FileNotFoundException e) {
                messages.add(fileKey,new ActionMessage("global.error.fileNotFound"));
            } catch (IOException e) {
                messages.add(fileKey,new ActionMessage("global.error.readFile"));
                Utilities.logError(user,e,"ImportUtil.getImportInputStream(): unable to import file "+importFile.getFileName());
            }
        } else {
            fileKey = IMPORT_URL_KEY;
            try {
                URL url=null;
                // A null importURL throws NullPointerException here, and neither catch below
                // handles it.
                importURL = importURL.trim();
                url = new URL(importURL);
                // A local scheme such as "file:/tmp/x" is turned into a MalformedURLException, so
                // the user sees the same invalidUrl message as for a badly formed address.
                if (!isRemoteProtocol(url.getProtocol())) {
                    throw new MalformedURLException("unsupported protocol: " + url.getProtocol());
                }
                // Zip detection looks at the URL text, so a URL that does not end the way
                // Util.isZipFile expects is read as plain content.
                if(Util.isZipFile(importURL)){
                    zipInputStream = new ZipInputStream(url.openStream());
                    zipInputStream.getNextEntry();
                    inputStream = zipInputStream;
                }else {
                    inputStream = url.openStream();
                }
            } catch (MalformedURLException e) {
                messages.add(fileKey, new ActionMessage("global.error.invalidUrl"));
            } catch (IOException e) {
                messages.add(fileKey, new ActionMessage("global.error.readFile"));
                Utilities.logError(user,e,"ImportUtil.getImportInputStream(): unable to import file "+importURL);
            }
        }
        // The catch also handles a failure in the log line, for example a null user, and still
        // records fileNotFound.
        try {
            if (inputStream == null) {
                messages.add(fileKey,new ActionMessage("global.error.fileNotFound"));
                log.warn("User " + user.getLogin() + ", id " + user.getUserId() + ", ImportUtil.getImportInputStream():  unable to import file, InputStream is null ");
            }
        } catch (Exception e) {
            messages.add(fileKey,new ActionMessage("global.error.fileNotFound"));
            Utilities.logError(user,e,"ImportUtil.getImportInputStream(): unable to import file ");
        }
        // The method never closes the stream it returns, and the result may be null.
        return inputStream;
    }

    /**
     * Import URLs are fetched from remote servers over http, https or ftp.
     */
    private static boolean isRemoteProtocol(String protocol) {
        // Matching ignores case and allows only http, https and ftp.
        return "http".equalsIgnoreCase(protocol)
                || "https".equalsIgnoreCase(protocol)
                || "ftp".equalsIgnoreCase(protocol);
    }

    /**
     * This method will validate input field. If importType is 0,the import file is required,
     * else the import url is required .
     */
    public static void validateImportInput(ActionMessages messages, int importType, FormFile importFile, String importURL){
        if (importType==0){
            // A missing upload or an empty file name counts as no file.
            if (importFile==null || Utilities.isNullOrEmpty(importFile.getFileName())) {
                messages.add (IMPORT_FILE_KEY, new ActionMessage ("global.error.uploadFileRequired"));
            }
        } else {
            // The URL is checked after trimming, so a value that is only spaces counts as missing.
            if (Utilities.isNullOrEmpty (Utilities.trim(importURL))) {
                messages.add (IMPORT_URL_KEY, new ActionMessage ("global.error.uploadUrlRequired"));
            }
        }
    }

    /**
     * This method will write a input stream to a temp file.
     */
    public static File createTmpFileFromStream(User2 user,InputStream inputStream){
        // Returns null when there is no stream, without creating a file.
        if (inputStream==null) return null;
        try {
            File tmpFile = FileManager.createTempFile();
            // The save is done by the temp file's name. The input stream is not closed here.
            FileManager.saveStreamToTempFile (inputStream, tmpFile.getName());
            return tmpFile;
        } catch (IOException e) {
            // After an IOException the method returns null, and a temp file that was already
            // created is not deleted here.
            Utilities.logError(user, e, "ImportUtil.createTmpFile(user, stream)");
        }
        return null;
    }

    /**
     * This method will write fileContent to tmpFile, tmpFile will be returned .
     */
    public static File createTmpFileFromContent(User2 user,String fileContent){
        // Null or empty content gives null and no file is created.
        if (Utilities.isNullOrEmpty(fileContent)) return null;
        try {
            File tmpFile = FileManager.createTempFile();
            FileManager.writeStringToFile(fileContent, tmpFile, false);
            return tmpFile;
        } catch (IOException e) {
            Utilities.logError(user, e, "ImportUtil.createTmpFile(user, fileContent)");
        }
        return null;
    }

}
