/*
 * Turns an admin import request into a readable stream and then into a stored file.
 * validateImportSource checks the form fields, and openImportStream opens either the uploaded file
 * (import type 0) or an http/https URL (any other type), unwrapping ZIP data to its first entry.
 * saveStreamToFile and saveUrlToFile then write into a new file from FileStorage. Failures never
 * escape as exceptions: they are added to the shared ActionMessages under the file or URL
 * property, and the method returns null. openImportStream dereferences importFile or importURL
 * without a null check, so validation has to run first and its messages be checked before opening.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.User;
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

import strings.StringTable;

/**
 * Opens and validates import sources (uploaded file or URL) and saves
 * imported content to files.
 */
public class ImportHelper {
  private static final Logger LOG = Logger.getLogger(StringTable.get(244419));

  public static final String IMPORT_FILE = "importFile";
  public static final String IMPORT_URL  = "importURL";

  /**
   * Open an InputStream from the chosen import source (file vs. URL).
   * ZIP sources are positioned at their first entry.
   *
   * Failures are reported as ActionMessages; if no stream could be opened,
   * null is returned.
   */
  public static InputStream openImportStream(ActionMessages messages,
                                             User user,
                                             int importType,
                                             FormFile importFile,
                                             String importURL)
  {
    // key remembers which property (file or URL) the branch used, so the final null-stream message
    // lands on the same form field.
    InputStream stream = null;
    String key = null;

    // Only 0 selects the uploaded file; every other value, not just one specific code, takes the
    // URL branch, matching validateImportSource.
    if (importType == 0) {
      key = StringTable.get(453230);
      try {
        if (Util.isZipFile(importFile.getFileName())) {
          ZipInputStream zipStream = new ZipInputStream(importFile.getInputStream());
          // Moves the stream to the first archive entry, so later reads return only that entry's
          // bytes; any further entries are never read.
          zipStream.getNextEntry();
          stream = zipStream;
        } else {
          stream = importFile.getInputStream();
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first; only the
        // general IOException is also logged with the file name.
        messages.add(StringTable.get(453230), new ActionMessage(StringTable.get(453314)));
      } catch (IOException e) {
        messages.add(StringTable.get(453230), new ActionMessage(StringTable.get(453340)));
        Utilities.logError(user, e, StringTable.get(453362) + importFile.getFileName());
      }
    } else {
      key = StringTable.get(453273);
      try {
        // Trimming lets a URL typed with surrounding spaces parse, and the trimmed value is what
        // gets logged on failure.
        importURL = importURL.trim();
        URL url = new URL(importURL);
        String protocol = url.getProtocol();
        // Any scheme other than http or https, for example file or ftp, is rethrown as
        // MalformedURLException so it gets the same message as an unparsable URL.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
          throw new MalformedURLException(importURL);
        }
        // ZIP detection looks only at the URL text, not at the response, so a ZIP served under
        // another name is read as plain data.
        if (Util.isZipFile(importURL)) {
          ZipInputStream zipStream = new ZipInputStream(url.openStream());
          zipStream.getNextEntry();
          stream = zipStream;
        } else {
          stream = url.openStream();
        }
      } catch (MalformedURLException e) {
        messages.add(StringTable.get(453273), new ActionMessage(StringTable.get(453420)));
      } catch (IOException e) {
        messages.add(StringTable.get(453273), new ActionMessage(StringTable.get(453340)));
        Utilities.logError(user, e, StringTable.get(453362) + importURL);
      }
    }

    // Runs after either branch. A failed open has already added a specific message, so the same
    // property then gets a second, generic one, and the user's login and id are logged.
    try {
      if (stream == null) {
        messages.add(key, new ActionMessage(StringTable.get(453314)));
        LOG.warn(StringTable.get(76390) + user.getLogin() + StringTable.get(-1354) + user.getUserId() +
                 StringTable.get(453444));
      }
    } catch (Exception e) {
      // An exception while building or logging the warning is reported the same way; the stream,
      // still null here, is returned as usual.
      messages.add(key, new ActionMessage(StringTable.get(453314)));
      Utilities.logError(user, e, StringTable.get(453362));
    }
    return stream;
  }

  /**
   * Validate the import source before opening: the file branch requires a
   * file with a non-empty filename, the URL branch requires a non-empty URL.
   */
  public static void validateImportSource(ActionMessages messages,
                                          int importType,
                                          FormFile importFile,
                                          String importURL)
  {
    // Only adds messages and returns nothing; the caller must check messages to know whether
    // opening may proceed.
    if (importType == 0) {
      if (importFile == null || Utilities.isNullOrEmpty(importFile.getFileName())) {
        messages.add(StringTable.get(453230), new ActionMessage(StringTable.get(453241)));
      }
    } else if (Utilities.isNullOrEmpty(Utilities.trim(importURL))) {
      messages.add(StringTable.get(453273), new ActionMessage(StringTable.get(453283)));
    }
  }

  /**
   * Save the contents of an InputStream to a new file and return it, or null
   * if the stream is null or saving fails.
   */
  public static File saveStreamToFile(User user, InputStream stream) {
    // A null stream, as returned by a failed openImportStream, passes straight through as null, so
    // the two calls can be chained.
    if (stream == null) return (null);
    try {
      File importedFile = FileStorage.createUniqueFile();
      // The destination is created first, and saveStream receives only its name, so FileStorage
      // resolves the location itself; the stream is not closed here.
      FileStorage.saveStream(stream, importedFile.getName());
      return (importedFile);
    } catch (IOException e) {
      Utilities.logError(user, e, StringTable.get(453191));
      return (null);
    }
  }

  /**
   * Write a string to a new file and return it, or null if the string is
   * empty or writing fails.
   */
  public static File saveUrlToFile(User user, String importURL) {
    if (Utilities.isNullOrEmpty(importURL)) return (null);
    try {
      File importedFile = FileStorage.createUniqueFile();
      // The URL text itself is written to the file; nothing is fetched from it.
      FileStorage.writeString(importURL, importedFile, false);
      return (importedFile);
    } catch (IOException e) {
      Utilities.logError(user, e, StringTable.get(453147));
      return (null);
    }
  }
}
