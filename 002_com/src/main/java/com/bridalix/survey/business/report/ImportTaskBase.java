/*
 * Gives subclasses two protected steps that hand a Report and a file to a writer: runImport drives
 * ReportPdfWriter.write and runExport drives ReportHtmlWriter.generate. Both log the report id and
 * name first. Anything thrown while the writer is built or run becomes a CodedException whose
 * message holds the file's absolute path and the stack trace. The class keeps no state, only
 * constants.
 */
package com.bridalix.survey.business.report;

import error.CodedException;
import strings.StringDecoder;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;

/**
 * Base class for import and export tasks.
 */
public class ImportTaskBase {

    protected static final Logger LOG = Logger.getLogger(StringDecoder.decode(191693));
    public static final int TYPE_IMPORT = 1;
    public static final int TYPE_EXPORT = 2;
    public static final String ITEM_START_MARKER = "[##", ITEM_END_MARKER = "##]";
    public static final String COLORS = "#AEE089, #A4C28C, #FFBA47, #FFE099, #F4FF99, #D3EFFD, #D9D7D8, #DEA19C, #9BBEDE, #DBB8D9, #255084, #E8A1F5, #FFB299, #FF99CC, #A6EADE, #E2DFA8, #BDB277, #E5FF99";

    public static final double MIN_SIZE = 10;

    public static final double MAX_SIZE = 50;
    /**
     * The type argument goes to the writer unchanged; this method does not check it against
     * TYPE_IMPORT or TYPE_EXPORT.
     */
    protected void runImport(Report rc, File importFile, int type) throws CodedException {
        LOG.debug(new StringBuffer().append(StringDecoder.decode(363212)).append(rc.getReportId())
                .append(StringDecoder.decode(101206)).append(rc.getName()).toString());
        try {
            ReportPdfWriter rg = new ReportPdfWriter(rc, importFile, type);
            rg.write();
        } catch (Throwable e) {
            throw new CodedException(new StringBuffer().append(StringDecoder.decode(363267))
                    .append(importFile.getAbsolutePath()) .append(StringDecoder.decode(1953))
                    .append(Utilities.getStackTraceAsString(e)).toString());
        }
    }

    protected void runExport(Report rc, File exportFile, int type, int accountType) throws CodedException {
        LOG.debug(new StringBuffer().append(StringDecoder.decode(350296)).append(rc.getReportId())
                .append(StringDecoder.decode(101206)).append(rc.getName()).toString());
        try {
            ReportHtmlWriter hrw = new ReportHtmlWriter(rc, exportFile, type);
            hrw.generate();
        } catch (Throwable e) {
            throw new CodedException(new StringBuffer().append(StringDecoder.decode(350352))
                    .append(exportFile.getAbsolutePath()).append(StringDecoder.decode(1953))
                    .append(Utilities.getStackTraceAsString(e)).toString());
        }
    }
}
