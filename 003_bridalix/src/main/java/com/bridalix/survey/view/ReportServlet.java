/*
 * Streams files from the reports folder in answer to GET requests, with the part of the URL after
 * the servlet path naming the file. doGet runs a chain of checks: the path must be present, hold
 * no ".." in plain or percent-encoded form, end in an allowed extension, and resolve canonically
 * inside the reports folder. On any failure it returns with an empty response. Only after all
 * checks pass does it set the MIME type and copy the file bytes to the response, and POST requests
 * get no output.
 */
package com.bridalix.survey.view;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet does not need to handle upload tasks, only download is needed.
 */
public final class ReportServlet extends HttpServlet {

  private static Logger log = Logger.getLogger("com.bridalix.survey.view.ReportServlet");

  /**
   * Destroy the servlet
   */
  @Override
  public void destroy() {
    log.info("Finalizing file servlet");
  }

  /**
   * The POST requests are ignored
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
  }

  /**
   * Handles the GET request, mostly the download.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    ServletOutputStream outStream = response.getOutputStream();
    // Path info is null when the request names no file below the servlet path; it normally starts
    // with a slash, which is what joins it to the folder path below.
    String fileRequested = request.getPathInfo();
    if (fileRequested == null) {
      return;
    }

    // Security check
    if (fileRequested.indexOf("..") > -1
        || fileRequested.indexOf("%2E%2E") > -1
        || fileRequested.indexOf("%2e%2e") > -1) {
      return;
    }
    String[] allowedExtensions = new String[] {
      ".html", // Allows also the .system.html files
      ".pdf",
      ".zip",
      ".gif",
      ".png",
      ".jpg",
      ".jpeg",
      ".bmp",
      ".tif",
      ".tiff",
      ".css",
      ".js",
    };
    boolean okExtension = false;
    for (int i = 0; i < allowedExtensions.length; i++) {
      // Matching is case-insensitive on the end of the path, so "/r/A.PDF" passes as ".pdf" and
      // "x.system.html" passes as ".html".
      if (fileRequested.toLowerCase().endsWith(allowedExtensions[i])) {
        okExtension = true;
      }
    }
    if (okExtension == false) {
      return;
    }

    // When the container knows no MIME type, no content type is set and the bytes are still sent.
    String contentType = getServletContext().getMimeType(fileRequested);
    if (contentType == null) {
      log.warn("Could not get MIME type of file " + fileRequested + ", continue anyway.");
    } else {
      response.setContentType(contentType);
    }
    if (log.isDebugEnabled()) {
      log.debug("FileManager.getReportsFolder().getAbsolutePath(): " + FileManager.getReportsFolder().getAbsolutePath());
    }

    File reportFolder = FileManager.getReportsFolder();
    // The path is joined by string concatenation: folder "/data/reports" and path "/r1/a.pdf" give
    // "/data/reports/r1/a.pdf".
    File requestedFile = new File(reportFolder.getAbsolutePath() + fileRequested);
    if (!isInsideFolder(reportFolder, requestedFile)) {
      return;
    }

    DataInputStream in = new DataInputStream(new FileInputStream(requestedFile));
    if (in != null) {
      byte[] buffer = new byte[1024];
      int i = 0;
      // read returns -1 at end of file, and only the i bytes actually read are written on each
      // pass.
      while ((i = in.read(buffer)) >= 0) {
        outStream.write(buffer, 0, i);
      }
      in.close();
      outStream.close();
      if (log.isDebugEnabled()) {
        log.debug("ReportServlet: requested file: " + fileRequested + ". Local copy is returned.");
      }
    }
  }

  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String basePath = folder.getCanonicalPath();
    // The trailing separator stops a sibling such as "/data/reportsX/a.pdf" from matching the base
    // "/data/reports" by plain prefix.
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    // Canonical paths resolve "." and ".." segments before the prefix test, and also symbolic
    // links where the platform has them.
    return file.getCanonicalPath().startsWith(basePath);
  }

  /**
   * Initialize the servlet
   */
  @Override
  public void init() {
    log.info("Initializing ReportServlet");
  }
}
