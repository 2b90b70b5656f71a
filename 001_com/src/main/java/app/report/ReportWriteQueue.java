/*
 * Lazily created singleton that turns a SurveyDocument into report files (PDF, HTML or a
 * respondent export) on a thread pool whose size comes from a system property, falling back to 5.
 * submit rejects requests already marked in progress, invalid types, and types whose files exist
 * and are still current, then marks the document and queues a ReportWriterThread. The worker
 * writes under a per-definition, per-survey directory below the system home, records a file
 * version in ReportFileStore, and clears the mark. isOutdated compares that record against the
 * document's checkpoint, last-touched time and the running system version. deleteVersion and
 * deleteReport remove those directories and, with enterprise features, notify the cluster. The
 * static writer and date format are shared by every worker.
 */
package app.report;

import app.strings.StringTable;

import app.survey.store.ReportFileStore;

import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;

import report.ReportExporter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Queues report file writing jobs on a thread pool.
 */
public class ReportWriteQueue {
    private final static String PUNCTUATION_REGEX = "\\p{Punct}|[ ]";
    private final static String SLASH = "/";
    protected final static Logger LOG = Logger.getLogger(StringTable.get(184930));
    private static ReportWriteQueue instance;
    private static ReportFileWriter writer;
    private static SimpleDateFormat dateFormat;
    private ThreadPool pool;
    public final static int TYPE_PDF = 1;
    public final static int KIND_PDF = 1; 
    public final static int TYPE_HTML = 2;
    public final static int KIND_HTML = 2;
    //add more here as needed
    public final static int TYPE_RESPONDENTS = 4; 
    private final static String DOT = ".";
    private final static String UNDERSCORE = "_";
    private final static int DEFAULT_POOL_SIZE = 5;
    private final static String QUEUE_NAME = "Report Writing queue";

    /**
     * Only getInstance calls this; it also sets the static writer and dateFormat that all workers
     * share.
     */
    private ReportWriteQueue() {
        writer = new ReportFileWriter();
        dateFormat = new SimpleDateFormat(StringTable.get(343103));
        int size = Utilities.parseIntOrDefault(SystemGlobals.getProperty(StringTable.get(343123)), DEFAULT_POOL_SIZE);
        pool = new ThreadPool(StringTable.get(343168), size);
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static ReportWriteQueue getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new ReportWriteQueue();
        return instance;
    }


    /**
     * Submit a request to create a report file for this template. If the report is already in
     * queue or is currently processing, the task is ignored. If the report has already been created
     * for this change but the file is missing or outdated, a new report will be created. Returns
     * false if the report was rejected for any reason.
     */
    public boolean submit(SurveyDocument template, int type, int mode) throws IOException, SurveyException {
        try {
            // The per-type flag is cleared here and set to true again by this method's catch or by
            // the worker's catch, so it ends up true only when the latest attempt failed.
            template.setFlag(type, false);
            LOG.debug(StringTable.get(342197) + template.getSurveyId() + StringTable.get(342274) + type);

            // A true hasNumber means a request for this type was marked below or by a worker and
            // not yet cleared in the worker's finally, so a second submit returns false instead of
            // queuing a duplicate.
            if (template.hasNumber(type)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(StringTable.get(342290) + template.getSurveyId() + StringTable.get(342397) + type);
                }
                return false;
            }

            // This IOException is caught by the outer catch, so the caller sees false with the
            // flag set rather than an exception.
            if (!isValidType(type)) {
                throw new IOException(StringTable.get(342411) + type);
            }

            try {
                // Mode 2 always regenerates; otherwise the request is skipped only when the type
                // folder is non-empty and isOutdated returns false, and isOutdated is consulted
                // only when files exist.
                if (mode != 2 && hasFiles(template, type) && !isOutdated(template, type)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(StringTable.get(342474) + template.getSurveyId() + StringTable.get(342397) + type);
                    }
                    return false;
                }
            } catch (SurveyException oi) {
                //report request should still go through
                Utilities.logException(null, oi, StringTable.get(342584) + template.getSurveyId() + StringTable.get(342701) + type);
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(StringTable.get(342721) + template.getDefinitionId() + StringTable.get(309174) 
                        + template.getSurveyId() + StringTable.get(340743) + type);
            }

            //remember that this request is being processing so we don't add it twice
            template.setNumber(type, 1d);

            //instantiate the report finished file
            StringBuffer f = new StringBuffer(SystemGlobals.getSystemHome());
            // The directory path ends with a separator so the worker can append the type folder
            // and file name directly.
            f.append(StringTable.get(340595));
            f.append(versionFileName(template.getDefinitionId(), template.getSurveyId())).append(StringTable.get(340595));

            //queue the report writer
            ReportWriterThread wt = new ReportWriterThread(template, type, f, 1);
            // execute hands the job to the pool and returns at once, so true means queued, not
            // written; the in-progress mark stays until the worker's finally clears it.
            pool.execute(wt);
            return true;
        } catch (Throwable e) {
            Utilities.logException(null, e, StringTable.get(342789) + 
                    template.getDefinitionId() + StringTable.get(309174) + template.getSurveyId() + StringTable.get(340743) + type);
            template.setFlag(type, true);
            return false;
        }
    }

    /**
     * Remove the file for the specified survey version
     */
    public void deleteVersion(User2 user, long surveyId, long versionId) throws SurveyException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(StringTable.get(342146) + surveyId + StringTable.get(309174) + versionId);
        }
        // The directory is system home, separator, versionFileName(surveyId, versionId); its
        // contents are deleted before the directory itself, since a non-empty directory cannot be
        // removed with File.delete().
        String fName = versionFileName(surveyId, versionId);
        StringBuffer f = new StringBuffer(SystemGlobals.getSystemHome());
        f.append(StringTable.get(340595));
        f.append(fName);
        File d = new File(f.toString());
        FileStorage.deleteContents(d);
        d.delete();

        // Other cluster nodes receive only the relative name, not the full local path.
        if (SystemGlobals.hasEnterpriseFeatures()) {
            ClusterNotifier.getInstance().notifyDelete(fName);
        }

        //remove the recorded file version
        ReportFileStore frm = new ReportFileStore();
        // The stored version record is removed by versionId, the same id the worker records under
        // via getSurveyId(), so a later isOutdated finds no record and returns true.
        frm.deleteFileVersion(versionId);
    }

    /**
     * Remove the file for the specified report
     */
    public void deleteReport(User2 user, long reportId) throws SurveyException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(StringTable.get(342093) + reportId);
        }
        // reportFileName(reportId) is the parent path of every versionFileName built for that same
        // id, so this removes the directory holding all of that report's versions; unlike
        // deleteVersion, no file version record is deleted here.
        String fName = reportFileName(reportId);
        //create direct file object
        StringBuffer f = new StringBuffer(SystemGlobals.getSystemHome());
        f.append(StringTable.get(340595));
        f.append(fName);
        File d = new File(f.toString());
        FileStorage.deleteContents(d);
        d.delete();
        if (SystemGlobals.hasEnterpriseFeatures()) {
            ClusterNotifier.getInstance().notifyDelete(fName);
        }
    }

    /**
     * Returns the path relative to the system home that the worker writes to: version directory,
     * type folder, then buildTitle's name. For an unknown type it logs a warning and the result
     * ends at the version directory.
     */
    public String filePath(SurveyDocument template, int type) {
        StringBuffer path = new StringBuffer();
        path.append(StringTable.get(340595));
        path.append(versionFileName(template.getDefinitionId(), template.getSurveyId())).append(StringTable.get(340595));
        String name = buildTitle(template, type);
        switch (type) {
            case TYPE_PDF:
                path.append(StringTable.get(76255)).append(StringTable.get(340595));
                path.append(name);
                break;
            case TYPE_HTML:
                path.append(StringTable.get(340615)).append(StringTable.get(340595));
                path.append(name);
                break;
            case TYPE_RESPONDENTS:
                path.append(StringTable.get(340619)).append(StringTable.get(340595));
                path.append(name);
                break;
            default:
                LOG.warn(new StringBuffer().append(StringTable.get(340761)).append(type).toString());
        }
        return path.toString();
    }

    /**
     * Check if there's a file in storage, if it can also be determined to be
     * "outdated" compared to the survey it represents.
     */
    public boolean isOutdated(SurveyDocument item, int type) throws SurveyException {
        //see if this version has already been recorded
        ReportFileStore frm = new ReportFileStore();
        // The lookup key per type must match the kind the worker passes to recordCompletion; the
        // respondent type uses a kind string that differs from its folder name.
        FileVersionBean b = null;
        switch (type) {
            case TYPE_PDF:
                b = frm.findFileVersion(item.getSurveyId(), StringTable.get(76255));
                break;
            case TYPE_HTML:
                b = frm.findFileVersion(item.getSurveyId(), StringTable.get(340615));
                break;
            case TYPE_RESPONDENTS:
                b = frm.findFileVersion(item.getSurveyId(), StringTable.get(340757));
                break;
            default:
                LOG.warn(new StringBuffer().append(StringTable.get(340761)).append(type).toString());
        }

        // No record, including every unknown type, counts as outdated, so submit will regenerate.
        if (b == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer().append(StringTable.get(340818)).append(type)
                        .append(StringTable.get(340901)).append(item.getSurveyId()).toString());
            }
            return true;
        }
        //if it is found, see if it's outdated compared to this survey item
        long created = b.getCreatedDate();
        String version = b.getSystemVersion();
        // The file is outdated if it was created before the document's checkpoint or last touch,
        // or by a different system version. Example: created 1000, checkpoint 900, lastTouched
        // 1200 gives touched true, so true is returned.
        boolean modified = created < item.getCheckpoint();
        boolean touched = created < item.getLastTouched();
        boolean versionChanged = !SystemGlobals.getVersion().equals(version);

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append(StringTable.get(340914)).append(version).toString());
            LOG.debug(new StringBuffer().append(StringTable.get(340979)).append(new Date(created).toString()).toString());
            LOG.debug(new StringBuffer().append(StringTable.get(341033)).append(new Date(item.getCheckpoint()).toString()).toString());
            LOG.debug(new StringBuffer().append(StringTable.get(341095)).append(new Date(item.getLastTouched()).toString()).toString());
        }

        if (!modified && !touched && !versionChanged) {
            //this is a valid report file
            if (LOG.isDebugEnabled()) {
                LOG.debug(StringTable.get(341222) + item.getDefinitionId() + StringTable.get(309174) + item.getSurveyId() + StringTable.get(340743) + type);
            }
            return false;
        } else {
            //the file is no longer valid
            if (LOG.isDebugEnabled()) {
                LOG.debug(StringTable.get(341158) + item.getDefinitionId() + StringTable.get(309174) + item.getSurveyId() + StringTable.get(340743) + type);

            }
            return true;
        }
    }

    public boolean hasFiles(SurveyDocument survey, int type) {
        //see if a file exists in the system
        StringBuffer fName = new StringBuffer(SystemGlobals.getSystemHome());
        fName.append(StringTable.get(340595));
        fName.append(versionFileName(survey.getDefinitionId(), survey.getSurveyId())).append(StringTable.get(340595));
        switch (type) {
            case TYPE_PDF:
                fName.append(StringTable.get(76255));
                break;
            case TYPE_HTML:
                fName.append(StringTable.get(340615));
                break;
            case TYPE_RESPONDENTS:
                fName.append(StringTable.get(340619));
                break;
            default:
                LOG.warn(new StringBuffer().append(StringTable.get(340628)).append(type).toString());
        }
        // File.list() returns null when the path is missing or not a directory; for an unknown
        // type it lists the version directory itself.
        String[] kids = new File(fName.toString()).list();
        if (kids == null) {
            //repository couldn't be found
            return false;
        }
        int len = kids.length;
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer().append(StringTable.get(340684)).append(len > 0).append(StringTable.get(340729)).append(survey.getDefinitionId())
                    .append(StringTable.get(309174)).append(survey.getSurveyId()).append(StringTable.get(340743)).append(type).toString());
        }
        // Any entry at all counts, whatever its name or age; freshness is left to isOutdated.
        return len > 0;
    }

    private String buildTitle(SurveyDocument report, int type) {
        String name;
        String header = report.getHeader();

        // The header is cut to 30 characters before stripping, so the stripped summary can be
        // shorter than 30.
        if (header.length() > 30) {
            header = header.substring(0, 30);
        }

        //strip unwanted characters from the header
        String summary = header.replaceAll(StringTable.get(340597), "");

        StringBuffer file = new StringBuffer(summary);

        String datepart;
        // dateFormat is one static SimpleDateFormat shared by the pool threads and by filePath
        // callers, and SimpleDateFormat is not thread-safe, so formatting is serialized.
        synchronized (dateFormat) {
            datepart = dateFormat.format(new Date(report.getCheckpoint()));
        }
        file.append(StringTable.get(340611));
        file.append(datepart);

        //append the ending for the report type
        switch (type) {
            case TYPE_PDF:
                file.append(StringTable.get(340613));
                file.append(StringTable.get(76255));
                break;
            case TYPE_HTML:
                file.append(StringTable.get(340613));
                file.append(StringTable.get(340615));
                break;
            case TYPE_RESPONDENTS:
                file.append(StringTable.get(245718));
                break;
            // An unknown type gets the PDF ending, matching none of the folders filePath or
            // hasFiles would use.
            default:
                file.append(StringTable.get(340613));
                file.append(StringTable.get(76255));
        }
        name = file.toString();
        return name;
    }

    /**
     * Builds the report's file storage name.
     */
    private String reportFileName(long reportId) {
        StringBuffer fName = new StringBuffer(StringTable.get(340581));
        fName.append(StringTable.get(340595)).append(reportId);
        return fName.toString();
    }

    /**
     * Builds the file storage name of a report version.
     */
    private String versionFileName(long reportId, long versionId) {
        // Example: reportId 7 and versionId 42 give the prefix, separator, 7, separator, 42, with
        // no trailing separator.
        StringBuffer fName = new StringBuffer(StringTable.get(340581));
        fName.append(StringTable.get(340595));
        fName.append(reportId).append(StringTable.get(340595));
        fName.append(versionId);
        return fName.toString();
    }

    /**
     * Only 1, 2 and 4 are accepted; any other value, such as 3, is rejected.
     */
    private boolean isValidType(int type) {
        switch (type) {
            case TYPE_PDF:
                return true;
            case TYPE_HTML:
                return true;
            case TYPE_RESPONDENTS:
                return true;
            default:
                return false;
        }
    }

    /**
     * A job for the pool, carrying the document, type, mode and the directory path built by
     * submit. Each job needs its own path buffer because run appends to it; it is a daemon thread
     * named from the header and type.
     */
    private class ReportWriterThread extends Thread {
        private SurveyDocument report;
        private int type;
        private StringBuffer buffer;
        private int mode;

        public ReportWriterThread(SurveyDocument report, int type, StringBuffer path, int mode) {
            super();
            setName(new StringBuffer().append(StringTable.get(359212)).append(report.getHeader()).append(StringTable.get(359232)).append(type).toString());
            setDaemon(true);
            this.report = report;
            this.type = type;
            this.buffer = path;
            this.mode = mode;
        }

        @Override
        public void run() {
            //never start when ready
            if (SystemGlobals.isAllThreadsStopped()) {
                LOG.info(StringTable.get(357641));
                //remember that the report is no longer running
                report.setNumberOrClear(type, false);
                return;
            }
            //remember that the report is running
            report.setNumber(type, 1d);

            try {
                //construct file for writing
                switch (type) {
                    case TYPE_PDF:
                        //pdf
                        String name = buildTitle(report, TYPE_PDF);
                        buffer.append(StringTable.get(76255)).append(StringTable.get(340595));
                        buffer.append(name);
                        File pdfFile = new File(buffer.toString());
                        // writer is the single static ReportFileWriter shared by every worker.
                        writer.exportPdf(this.report, pdfFile, type);
                        recordCompletion(this.report, StringTable.get(76255));
                        break;
                    case TYPE_HTML:
                        //html
                        String name2 = buildTitle(report, TYPE_HTML);
                        buffer.append(StringTable.get(340615)).append(StringTable.get(340595));
                        buffer.append(name2);
                        File htmlFile = new File(buffer.toString());
                        writer.exportHtml(this.report, htmlFile, type, mode);
                        recordCompletion(this.report, StringTable.get(340615));
                        break;
                    case TYPE_RESPONDENTS:
                        //respondents
                        String name3 = buildTitle(report, TYPE_RESPONDENTS);
                        buffer.append(StringTable.get(340619)).append(StringTable.get(340595));
                        buffer.append(name3);
                        File csvFile = new File(buffer.toString());
                        // The respondent export uses its own exporter on the built file, called
                        // with startExport(false).
                        ReportExporter writeengine = new ReportExporter(report, csvFile);
                        writeengine.startExport(false);
                        recordCompletion(report, StringTable.get(340757));
                        break;
                    default:
                        LOG.warn(new StringBuffer().append(StringTable.get(357751)).append(type).toString());
                }
            } catch (Throwable e) {
                // The message includes the path as built so far; completion is not recorded, so
                // isOutdated keeps returning true and the next submit regenerates.
                Utilities.logException(null, e, new StringBuffer().append(StringTable.get(357828)).append((Object) buffer).toString());

                report.setFlag(type, true);
            } finally {
                //remember that the report is done
                report.setNumberOrClear(type, false);
            }
        }

        /**
         * Adds, then saves, a file version keyed by survey id and kind. A SurveyException is only
         * logged, so the written file stays in place, but if no record is stored, isOutdated
         * returns true on the next submit.
         */
        private void recordCompletion(SurveyDocument report, String kind) {
            try {
                ReportFileStore store = new ReportFileStore();
                store.addFileVersion(report.getSurveyId(), kind);
                store.saveFileVersion(report, kind);
            } catch (SurveyException oi) {
                //not so fatal but record it
                Utilities.logException(null, oi, StringTable.get(357478) + report.getSurveyId() + StringTable.get(357616) + kind);
            }
        }
    }
}
