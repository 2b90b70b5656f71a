/*
 * Decides whether a report needs a new file for a given output type, queues a ReportWriterThread
 * on a shared ThreadPool to write it, and removes report directories. generateReport checks the
 * type, consults reportFileExists and shouldRegenerate, then hands a directory prefix to the
 * thread. shouldRegenerate compares the stored FileVersionBean with the report's timestamps and
 * the system version. The thread appends a per-type subdirectory and the name from buildFileBase
 * to that prefix, writes the file, and records the result through ReportFileStore. The singleton's
 * constructor sets the static writer and dateFormat that every thread uses, and deletion clears
 * the directory tree, telling the cluster when clustered.
 */
package com.bridalix.survey.business.report;

import app.survey.store.ReportFileStore;

import DataAccess.SurveyException;

import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Queues report file writing threads and deletes report files.
 */
public class ReportFileManager {

    private static final String punctuationPattern = "\\p{Punct}|[ ]";
    private static final String PATH_SEPARATOR = "/";

    ///////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////////////////////////////////////////////////

    protected static Logger log = Logger.getLogger(Strings.StringTable.decode(380423));

    /**
     * Created on the first getInstance call; the constructor also fills the static writer and
     * dateFormat, so both are null until then.
     */
    private static ReportFileManager instance;
    private static ReportFileWriter writer;
    /**
     * SimpleDateFormat is not thread-safe, so buildFileBase formats under a lock on this object,
     * since pool threads call it concurrently.
     */
    private static SimpleDateFormat dateFormat;
    
    private ThreadPool threadPool;
    
    ///////////////////////////////////////////////////////////////////////////
    // Static Constants
    ///////////////////////////////////////////////////////////////////////////
    
	public static final int TYPE_ONE = 1;
	
	public static final int TYPE_TWO = 2;

	/**
	 * Shares its value with TYPE_ONE, as TYPE_TWO_ALIAS does with TYPE_TWO, so isKnownType and
	 * every switch here treat the aliases exactly like those types.
	 */
	public static final int TYPE_ONE_ALIAS = 1;

	public static final int TYPE_TWO_ALIAS = 2;
	
	public static final int TYPE_FOUR = 4;

    public static final int TYPE_SIX = 6;

    private static final String DOT = ".";
    private static final String UNDERSCORE = "_";
	
	private static final int THREAD_LIMIT = 5; // the default max number of writer threads

    private static final String QUEUE_NAME = "Report Writing queue";
    
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////
    
    private ReportFileManager() {
	    writer = new ReportFileWriter();
	    dateFormat = new SimpleDateFormat(Strings.StringTable.decode(383015));
        // The pool size is read from a system property, with THREAD_LIMIT passed to
        // Utilities.parseInt as the fallback value.
        int threads = Utilities.parseInt(SystemGlobals.getProperty(Strings.StringTable.decode(383035)), THREAD_LIMIT);
        threadPool = new ThreadPool(Strings.StringTable.decode(383080), threads);
    }

    // Lazily creates the singleton instance
    public static ReportFileManager getInstance() {
    	
    	if(instance != null) {
			return instance;
		}
		instance = new ReportFileManager();
		return instance;
    }
    
	/**
	 * Spawns a background thread to write the report to a file.
	 * @return true if a new file generation thread was created; false otherwise.
	 */
	public boolean generateReport(ReportDefinition report, int type, int mode) throws IOException, SurveyException {
		
		// Every failure below, including the IOException thrown for an unknown type, reaches the
		// outer Throwable catch. That catch logs it, sets the type's flag to true and returns
		// false, so callers get false rather than an exception.
		try {
			// The flag is cleared on entry and is set to true only by the failure paths here and
			// in ReportWriterThread.run.
			report.setFlag(type, false);

            log.debug(Strings.StringTable.decode(382041) + report.getSurveyId() + Strings.StringTable.decode(382118) + type);

			// Returns false without queuing when hasScore is true for this type; this method
			// itself sets the score to 1.0 just before queuing.
			if(report.hasScore(type)) {
				if(log.isDebugEnabled()) {
					log.debug(Strings.StringTable.decode(382134) + report.getSurveyId() + Strings.StringTable.decode(382241) + type);
				}
				return false;
			}	
			// Accepted types are 1, 2, 4 and 6; anything else is reported through the outer catch.
			if ( !isKnownType(type) ) {
				throw new IOException(Strings.StringTable.decode(382255) + type);
			}
			
			// Mode 2 skips this check and always regenerates. Any other mode returns early only
			// when a plain file exists at buildFullPath and shouldRegenerate says it is current.
			try {
				// Skip regeneration when an up-to-date file already exists.
				if(mode != 2 && reportFileExists(report, type) && !shouldRegenerate(report, type)) {
					if(log.isDebugEnabled()) {
						log.debug(Strings.StringTable.decode(382318) + report.getSurveyId() + Strings.StringTable.decode(382241) + type);
					}
					return false;
				}
			} catch (SurveyException e) {
				// A lookup failure is logged and generation goes ahead as if the file were stale.
				Utilities.logError(null, e, 
					Strings.StringTable.decode(382428) +
					report.getSurveyId() + 
					Strings.StringTable.decode(382545) + 
					type
				);
				// continue on, because this is just an optimization check
			}
					
			if(log.isDebugEnabled()) {
				log.debug(
					Strings.StringTable.decode(382565) +
					report.getOwnerId() +
					Strings.StringTable.decode(352933) +
					report.getSurveyId() +
					Strings.StringTable.decode(380992) +
					type
				);
			}
	
            // Set before queuing; the thread sets it again when it runs and calls
            // setScoreEnabled(type, false) when it finishes.
            report.setScore(type, 1.0);

            // Prefix is data directory, joining string, buildDirectory(ownerId, surveyId), joining
            // string; the thread appends the type subdirectory and file name to this same buffer,
            // so each call needs its own buffer.
            StringBuffer sb = new StringBuffer(SystemGlobals.getDataDirectory());
            sb.append(Strings.StringTable.decode(380481));
            sb.append(buildDirectory(report.getOwnerId(), report.getSurveyId())).append(Strings.StringTable.decode(380481));

            // appendMode 1 is carried through, but only the TYPE_ONE branch of run forwards it to
            // writer.writeReport.
            ReportWriterThread thread = new ReportWriterThread(report, type, sb, 1);
            threadPool.addTask(thread);

    		// True means the task was queued, not that the file exists; writing happens later on a
    		// pool thread.
    		return true;

		} catch (Throwable t) {
			Utilities.logError(null, t, Strings.StringTable.decode(382633)
					+ report.getOwnerId() + Strings.StringTable.decode(352933) + report.getSurveyId()
					+ Strings.StringTable.decode(380992) + type);
			report.setFlag(type, true);
			return false;
		}
	}
	
	/**
	 * Removes the directory from buildDirectory(surveyId, reportId) under the data directory, then
	 * the stored records for reportId. File.delete signals failure by returning false rather than
	 * throwing, so the store deletion still runs.
	 */
	public void deleteReport(User user, long surveyId, long reportId) throws SurveyException {

        if(log.isDebugEnabled()) {
            log.debug(Strings.StringTable.decode(381990) + surveyId + Strings.StringTable.decode(352933) + reportId);
        }
		
		String valueOne = buildDirectory(surveyId, reportId);
        StringBuffer sb = new StringBuffer(SystemGlobals.getDataDirectory());
        sb.append(Strings.StringTable.decode(380481));
        sb.append(valueOne);
		//Walk the tree and delete everything
        File file = new File(sb.toString());
        // Contents are cleared first because File.delete cannot remove a non-empty directory.
        com.bridalix.survey.business.FileManager.clearDirectory(file);

        file.delete();

        // Only the relative path from buildDirectory is broadcast, not the data directory prefix.
        if(SystemGlobals.isClustered()) {
            // tell the rest of the cluster to delete this file
            ClusterManager.getInstance().broadcastDeleteFile(valueOne);
        }
		ReportFileStore dao = new ReportFileStore();
		dao.deleteByReport(reportId);
	}


    /**
     * Like deleteReport, but the directory is encodeId(reportId), one level under the fixed
     * prefix, and no ReportFileStore records are removed.
     */
    public void deleteReportById(User user, long reportId) throws SurveyException {

        if(log.isDebugEnabled()) {
            log.debug(Strings.StringTable.decode(381937) + reportId);
        }

        String valueOne = encodeId(reportId);
        StringBuffer sb = new StringBuffer(SystemGlobals.getDataDirectory());
        sb.append(Strings.StringTable.decode(380481));
        sb.append(valueOne);

        // Walk the tree and delete everything
        File file = new File(sb.toString());
        com.bridalix.survey.business.FileManager.clearDirectory(file);

        file.delete();

        if(SystemGlobals.isClustered()) {
            // tell the rest of the cluster to delete this file
            ClusterManager.getInstance().broadcastDeleteFile(valueOne);
        }
    }

    /**
     * Construct a filename for the report based upon report name, ids, report type & date.
     * @param report A completed Report object
     * @param type identifies type of report
     * @return String
     */
    public String buildFileName(ReportDefinition report, int type) {
        // Result is relative: joining string, buildDirectory(ownerId, surveyId), joining string, a
        // per-type subdirectory, joining string, then buildFileBase. For an unknown type only a
        // warning is logged and the directory part alone is returned.
        StringBuffer sb = new StringBuffer();
        sb.append(Strings.StringTable.decode(380481)).append(buildDirectory(report.getOwnerId(), report.getSurveyId()))
                                 .append(Strings.StringTable.decode(380481));

        String valueOne = buildFileBase(report, type);

        switch(type){
            case (TYPE_ONE)        : sb.append(Strings.StringTable.decode(85788)).append(Strings.StringTable.decode(380481));
                                     sb.append(valueOne);
                                     break;
            case (TYPE_TWO)        : sb.append(Strings.StringTable.decode(380507)).append(Strings.StringTable.decode(380481));
                                             sb.append(valueOne);
                                     break;
            case (TYPE_FOUR)       : sb.append(Strings.StringTable.decode(381923)).append(Strings.StringTable.decode(380481));
                                     sb.append(valueOne);
                                     break;
            case (TYPE_SIX)        : sb.append(Strings.StringTable.decode(381932)).append(Strings.StringTable.decode(380481));
                                     sb.append(valueOne);
                                     break;
            default                : log.warn(Strings.StringTable.decode(380531) + type);
        }
        return sb.toString();
    }

    /**
     * buildFileName begins with the joining string, so it is appended directly to the root's
     * absolute path.
     */
    public String buildFullPath(ReportDefinition report, int type) {
        return com.bridalix.survey.business.FileManager.getRootDirectory().getAbsolutePath()
            + buildFileName(report, type);
    }

	/**
	 * Returns true when no FileVersionBean is stored for the survey and type key, or when the
	 * stored one predates the report's timestamp or last save time, or has another system version.
	 * Example: created 1000, timestamp 900, last save 1200 makes savedAfterCreation true, so the
	 * file is rebuilt; with last save 950 and equal versions it is kept.
	 */
	public boolean shouldRegenerate(ReportDefinition report, int type) throws SurveyException {
		
		// Look up the stored version of this format.
		ReportFileStore dao = new ReportFileStore();

        FileVersionBean bean = null;

		// look up the file version for the requested type
		switch(type){
			case (TYPE_ONE)        : bean = dao.findVersion(report.getSurveyId(), Strings.StringTable.decode(85788));
					                 break;

			case (TYPE_TWO)        : bean = dao.findVersion(report.getSurveyId(), Strings.StringTable.decode(380507));
					                 break;

			case (TYPE_FOUR)       : bean = dao.findVersion(report.getSurveyId(), Strings.StringTable.decode(205224));
                                     break;

            case (TYPE_SIX)        : bean = dao.findVersion(report.getSurveyId(), Strings.StringTable.decode(380526));
                                     break;

			// Unknown types leave bean null and therefore return true below.
			default                : log.warn(Strings.StringTable.decode(380531) + type);
		}
		

		if (bean == null) {
			// Create the report from scratch.
			if (log.isDebugEnabled()) {
				log.debug(Strings.StringTable.decode(380588)
							  + type + Strings.StringTable.decode(380671)
							  + report.getSurveyId());
			}
			return true;
		}
		
		long createdDate = bean.getCreatedDate();
		String systemVersion = bean.getSystemVersion();

		boolean answersChangedSinceBuildingPresentReport =
			createdDate < report.getTimestamp();
		
		boolean savedAfterCreation =
			createdDate < report.getLastSaveTime();
		
		boolean systemVersionMismatch = 
			 !SystemGlobals.getSystemVersion().equals(systemVersion);
        
        if(log.isDebugEnabled()) {
        	log.debug(Strings.StringTable.decode(380684) + systemVersion);
        	log.debug(Strings.StringTable.decode(380749) + new Date(createdDate).toString());
            log.debug(Strings.StringTable.decode(380803) + new Date(report.getTimestamp()).toString());
            log.debug(Strings.StringTable.decode(380865) + new Date(report.getLastSaveTime()).toString());
        }
        
		if ( ! ( 
					answersChangedSinceBuildingPresentReport 
					|| savedAfterCreation
					|| systemVersionMismatch
			   ) 
		   ) {
			// The existing file is still current.
            if (log.isDebugEnabled()) {
                log.debug(Strings.StringTable.decode(381006)
                    + report.getOwnerId() + Strings.StringTable.decode(352933) + report.getSurveyId()
                    + Strings.StringTable.decode(380992) + type);
            }
			return false;
		} else {
			// Generate from scratch.
            if (log.isDebugEnabled()) {
                log.debug(Strings.StringTable.decode(380928)
                    + report.getOwnerId() + Strings.StringTable.decode(352933) + report.getSurveyId()
                    + Strings.StringTable.decode(380992) + type);
            }
			return true;
		}
	}

	/**
	 * A directory at the path counts as no file. The name embeds report.getTimestamp() as
	 * formatted by dateFormat, so this looks for the file named with the report's current
	 * timestamp.
	 */
	public boolean reportFileExists(ReportDefinition report, int type) {
		String valueOne = buildFullPath(report, type);
		File file = new File(valueOne);
		return
			file.exists()
			&& !file.isDirectory();
	}

    /**
     * URL-encodes the report type with the named charset, falling back to the raw type if that
     * charset is unsupported, then cuts it to 30 characters and strips regex matches. Truncation
     * comes before stripping, so a 45-character encoded type keeps its first 30 characters and may
     * then lose more. The joining string, the formatted timestamp and a per-type suffix follow;
     * unknown types get the TYPE_ONE suffix.
     */
    private String buildFileBase(ReportDefinition report, int type) {

        String valueOne = "";
        try {
            valueOne = URLEncoder.encode(report.getReportType(), Strings.StringTable.decode(380483));
        } catch (UnsupportedEncodingException e) {
            valueOne = report.getReportType();
        }
        if(valueOne.length() >30) {
            valueOne = valueOne.substring(0, 30);
        }
        valueOne = valueOne.replaceAll(Strings.StringTable.decode(380489),
                                       "");
        StringBuffer sb = new StringBuffer(valueOne);
        String date;
        synchronized (dateFormat) {
            date =dateFormat.format(new Date(report.getTimestamp()));
        }
        sb.append(Strings.StringTable.decode(380503)).append(date);
        
        switch(type){
            case (TYPE_ONE)        : sb.append(Strings.StringTable.decode(380505)).append(Strings.StringTable.decode(85788));
                                     break;
            case (TYPE_TWO)        : sb.append(Strings.StringTable.decode(380505)).append(Strings.StringTable.decode(380507));
                                             break; 
            case (TYPE_FOUR)       : sb.append(Strings.StringTable.decode(380511)).append(Strings.StringTable.decode(205331));
                                     break;
            case (TYPE_SIX)        : sb.append(Strings.StringTable.decode(380520)).append(Strings.StringTable.decode(205331));
                                     break;
            default                : sb.append(Strings.StringTable.decode(380505)).append(Strings.StringTable.decode(85788));
        }               		
        return sb.toString();
    }

    /**
     * Fixed prefix, joining string, then the id; for example id 42 yields the prefix followed by
     * 42.
     */
    private String encodeId(long id) {
        StringBuffer sb = new StringBuffer(Strings.StringTable.decode(3322));
        sb.append(Strings.StringTable.decode(380481)).append(id);
        return sb.toString();
    }

    /**
     * Fixed prefix and both ids joined; generateReport and buildFileName pass (ownerId, surveyId),
     * while deleteReport passes (surveyId, reportId).
     */
    private String buildDirectory(long surveyId,  long reportId) {
        StringBuffer sb = new StringBuffer(Strings.StringTable.decode(3322));
        sb.append(Strings.StringTable.decode(380481));
        sb.append(surveyId).append(Strings.StringTable.decode(380481));
        sb.append(reportId);
        return sb.toString();
    }
    

	/**
	 * Only the values 1, 2, 4 and 6 pass; the alias constants reuse 1 and 2.
	 */
	private boolean isKnownType(int reportFormat) {
		switch(reportFormat){
		
			case (TYPE_ONE):   
			case (TYPE_TWO):  
			case (TYPE_FOUR): 
            case (TYPE_SIX):  return true;

			default: {
				return false;
			}
		} 
	}
	
	/**
	 * Inner class so run can call buildFileBase and recordResult; each instance appends to the
	 * StringBuffer it is given, which generateReport creates fresh for every task.
	 */
	private class ReportWriterThread extends Thread {
		private ReportDefinition job;
		private int type;
		private StringBuffer pathBuffer;
        private int appendMode;

        public ReportWriterThread(ReportDefinition report, int type, StringBuffer sb, int mode) {
            setName(Strings.StringTable.decode(410251) + report.getReportType() + Strings.StringTable.decode(90850) + report.getSurveyId() + Strings.StringTable.decode(191152) + Strings.StringTable.decode(410271) + type);
            setDaemon(true);
            job = report;
			this.type = type;
            pathBuffer = sb;
            appendMode = mode;
		}

		@Override
		public void run() {
            // During shutdown nothing is written and the score is disabled; this early return
            // skips setClosed, unlike the finally block below.
            if (SystemGlobals.isShuttingDown()) {
                log.info(Strings.StringTable.decode(401113));
                job.setScoreEnabled(type, false);
                return;
            }

            job.setScore(type, 1.0);

            // Each branch appends the type subdirectory, another joining string and buildFileBase
            // to pathBuffer, writes, then records; recordResult runs only if the write returned
            // normally.
            try {
                switch(type){

                    case (TYPE_ONE): {
                        String valueOne = buildFileBase(job, TYPE_ONE);
                        pathBuffer.append(Strings.StringTable.decode(85788)).append(Strings.StringTable.decode(399102));
                        pathBuffer.append(valueOne);
                        File file = new File(pathBuffer.toString());
                        writer.writeReport(job, file, type, appendMode);
                        recordResult(job, Strings.StringTable.decode(85788));
                        break;
                    }

                    case (TYPE_TWO) : {
                        String valueOne = buildFileBase(job, TYPE_TWO);
                        pathBuffer.append(Strings.StringTable.decode(380507)).append(Strings.StringTable.decode(399102));
                        pathBuffer.append(valueOne);
                        File file = new File(pathBuffer.toString());
                        // Unlike the TYPE_ONE branch, this uses the writeReport overload without
                        // appendMode.
                        writer.writeReport(job, file, type);
                        recordResult(job, Strings.StringTable.decode(380507));
                        break;
                    }

                    case (TYPE_FOUR): {
                        String valueOne = buildFileBase(job, TYPE_FOUR);
                        pathBuffer.append(Strings.StringTable.decode(381923)).append(Strings.StringTable.decode(399102));
                        pathBuffer.append(valueOne);
                        File file = new File(pathBuffer.toString());
                        new ReportFileExporter(job, file).export(false, null);
                        // The store key here differs from the subdirectory entry but matches the
                        // key shouldRegenerate looks up for TYPE_FOUR; TYPE_SIX below follows the
                        // same pattern.
                        recordResult(job, Strings.StringTable.decode(205224));
                        break;
                    }

                    case (TYPE_SIX): {
                        String valueOne = buildFileBase(job, TYPE_SIX);
                        pathBuffer.append(Strings.StringTable.decode(381932)).append(Strings.StringTable.decode(399102));
                        pathBuffer.append(valueOne);
                        File file = new File(pathBuffer.toString());
                        new SurveyReportExporter(job, file).start(false);
                        recordResult(job, Strings.StringTable.decode(380526));
                        break;
                    }

                    default: {
                        log.warn(Strings.StringTable.decode(401223) + type);
                    }
				}

			} catch (Throwable t) {
                // Any Throwable, including Errors, is logged with the path built so far and sets
                // the type's flag to true, the same failure signal generateReport uses.
                Utilities.logError(null, t, Strings.StringTable.decode(401300) + pathBuffer);
                job.setFlag(type, true);
			}
			finally {
                // Runs after success or failure, so the score is always disabled and the job
                // closed once a write was attempted.
                job.setScoreEnabled(type, false);
				job.setClosed(true);
			}
		}

    /**
     * Deletes stored rows for this survey and type key before saving the new one. A
     * SurveyException is logged, not rethrown, so the written file remains even when recording
     * fails.
     */
    private void recordResult(ReportDefinition job, String type) {
        try {
            ReportFileStore dao = new ReportFileStore();
            dao.deleteByReportAndType(job.getSurveyId(), type);
            dao.saveFile(job, type);
        } catch(SurveyException e) {
            Utilities.logError(null, e, Strings.StringTable.decode(400950) + job.getSurveyId() + Strings.StringTable.decode(401088) + type);
        }
    }

	}
    
    /**
     * Returns the same pool that generateReport adds writer tasks to.
     */
    public ThreadPool getTaskQueue() {
    	return threadPool;
    }
}
