/*
 * Keeps a single process-wide Lucene index on disk, with one IndexWriter for updates and a
 * SearcherManager that hands out searchers. initialize must run first. It creates the index
 * directory if it is missing, opens the writer and registers SurveyIndexer as the listener. It
 * then either enables searching at once or, for a new directory, rebuilds in a background thread
 * first. rebuild clears the index, shares a fresh IndexStatus with each listener and calls their
 * reindex, and getProgress and isIndexing read that status. With enterprise features it also
 * rebuilds on cluster events of type 26.
 */
package search;

import errors.SurveyException;

import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterListener;
import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import strings.StringTable;

public class LuceneIndex implements ClusterListener {

    protected static Logger logger = Logger.getLogger(StringTable.get(423745));

    static public final Version luceneVersion = Version.LATEST;

    static public final String CATEGORY = "category";
    static public final String ID = "id";
    static public final String LOGIN = "login";
    static public final String PATH = "path";
    static public final String SURVEY_NAME = "surveyName";
    static public final String SURVEY_TYPE = "surveyType";
    static public final String START_DATE = "start date";
    static public final String STOP_DATE = "stop date";
    static public final String USERS = "users";

    static public final String FIELD_3 = "3";
    static public final String FIELD_11 = "11";
    static public final String FIELD_2 = "2";
    static public final String FIELD_12 = "12";

    /**
     * Read once at class load, so the system property must be set, or toLowerCase on a null result
     * would fail class initialization.
     */
    private static String platformName = System.getProperty(StringTable.get(405099)).toLowerCase();

    /**
     * Set by the constructor, so the first object constructed becomes the one getInstance returns.
     */
    private static LuceneIndex instance;

    SearcherManager searcherManager;
    StandardAnalyzer analyzer = new StandardAnalyzer();

    IndexWriter writer = null;

    /**
     * Holds IndexListener objects and is created by initialize, so addListener and rebuild need
     * initialize to have run.
     */
    private ArrayList listeners;

    private boolean released = false;

    /**
     * Null until the first rebuild, then replaced by each rebuild and shared with every listener.
     */
    IndexStatus status;

    long size;

    /**
     * A second construction throws IllegalStateException, so callers go through getInstance.
     */
    private LuceneIndex() {
        if (instance == null)
            instance = this;
        else
            throw new IllegalStateException(StringTable.get(426423));
    }

    public void initialize() {
        boolean createIndex = false;

        File indexPath = new File(getIndexPath());

        try {
            // createIndex is true only when the directory was absent, which decides whether the
            // index must be filled before searching.
            if (!indexPath.exists()) {
                indexPath.mkdir();
                createIndex = true;
            }
        } catch (Exception e) {
            // Returning here leaves the writer, listeners and searcher manager all unset.
            logger.error(StringTable.get(424448) + e.getMessage());
            return;
        }

        try {
            openWriter();
        } catch (IOException e) {
            logger.error(StringTable.get(424495) + Utilities.getStackTraceAsString(e));
            return;
        }

        // The list is created only after the writer opened, so a failed open leaves it null.
        listeners = new ArrayList();

        listeners.add(SurveyIndexer.getInstance());

        if (createIndex) {
            // a new index directory is filled in the background before searching is enabled
            Thread t = new Thread() {
                public void run() {
                    try {
                        rebuild(false);
                        openSearcherManager(new File(getIndexPath()));
                    } catch (Exception e) {
                        Utilities.logError(null, e, StringTable.get(426467));
                    }
                }
            };

            t.start();
        } else {
            // An existing directory is searchable straight away, with no rebuild.
            openSearcherManager(indexPath);
        }

        // Type 26 matches the only event type onEvent handles.
        if (SystemGlobals.hasEnterpriseFeatures())
            ClusterManager.getInstance().registerListener(this, 26);

        // The indexer threads start without waiting for the background rebuild started above.
        SurveyIndexer.getInstance().startThreads();
    }

    private void openSearcherManager(File indexPath) {
        FSDirectory directory;

        try {
            directory = FSDirectory.open(indexPath.toPath());
            // A null factory gives default searchers; on failure searcherManager stays null, so
            // acquireSearcher returns null and isSearchable reports false.
            searcherManager = new SearcherManager(directory, null);
        } catch (IOException e) {
            logger.error(StringTable.get(424381) + e.getMessage());

            return;
        }
    }

    public static LuceneIndex getInstance() {
        if (instance != null) {
            return instance;
        }

        return new LuceneIndex();
    }

    public FSDirectory getDirectory() throws IOException {
        return FSDirectory.open(new File(getIndexPath()).toPath());
    }

    public String getIndexPath() {
        String indexPath = SystemGlobals.getProperty(StringTable.get(424334));

        // Falls back to the system home plus a fixed suffix when the property is null or empty.
        return Utilities.isNullOrEmpty(indexPath) ? SystemGlobals.getSystemHome() + StringTable.get(424365) : indexPath;
    }

    public void addListener(IndexListener listener) {
        listeners.add(listener);
    }

    /**
     * Clears the index and rebuilds it through all registered index listeners.
     * Returns right after clearing if a rebuild is already running.
     * <p/>
     * When 'force' is set on a clustered system, a refresh is broadcast to the
     * other cluster nodes once the rebuild is done.
     *
     * @throws Exception if an error occurs
     */
    public void rebuild(boolean force) throws Exception {
        getWriter().deleteAll();

        if (status != null && status.isRunning()) {
            return;
        }

        try {
            // Listeners receive the status before reindex, so their progress is visible through
            // getProgress while the rebuild runs.
            status = new IndexStatus();

            status.setRunning(true);

            for (int i = 0; i < listeners.size(); i++) {
                ((IndexListener) listeners.get(i)).setStatus(status);
            }

            // Listeners reindex in registration order, with SurveyIndexer first.
            for (int i = 0; i < listeners.size(); i++) {
                ((IndexListener) listeners.get(i)).reindex();
            }

            if (SystemGlobals.hasEnterpriseFeatures() && force) {
                ClusterManager.getInstance().broadcastRefresh();
            }
        } catch (Exception e) {
            // The finally block still clears the running flag, so a failed rebuild does not block
            // a later one or leave isIndexing true.
            throw e;
        } finally {
            status.setRunning(false);
        }

        // Reached only when every listener's reindex succeeded.
        SystemGlobals.setIndexing(false,true);
    }

    /**
     * @return -1 if no rebuild has been started yet
     */
    public int getProgress() throws SurveyException {
        if (status == null)
            return -1;

        return status.getProgress();
    }

    public boolean isMaster() {
        return SystemGlobals.isSurveyIndexed();
    }

    public boolean isStandby() {
        return SystemGlobals.isFolderIndexed();
    }

    public boolean isReadOnly() {
        return SystemGlobals.isUserIndexed();
    }

    public boolean isReleased() {
        return released;
    }

    private void openWriter() throws IOException {
        FSDirectory directory = getInstance().getDirectory();

        IndexWriterConfig config = new IndexWriterConfig(analyzer);

        // The default config opens in create-or-append mode, so an existing index on disk is kept.
        writer = new IndexWriter(directory, config);
    }

    public void close() {
        try {
            // By default, closing the writer also commits its pending changes.
            writer.close();
        } catch (IOException e) {
            logger.error(StringTable.get(423922) + e.getMessage());
        }
    }

    public IndexWriter getWriter() {
        return writer;
    }

    /**
     * Every searcher obtained here must be handed back through releaseSearcher; null comes back
     * while no searcher manager is open, for example during the background rebuild of a new index.
     */
    public IndexSearcher acquireSearcher() {
        if (searcherManager != null)
            try {
                return searcherManager.acquire();
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        else
            return null;
    }

    public void releaseSearcher(IndexSearcher searcher) {
        if (searcherManager != null) {
            try {
                searcherManager.release(searcher);
            } catch (IOException e) {
                logger.error(StringTable.get(423888) + e.getMessage());
            }
        }
    }

    /**
     * The manager was opened on the directory, not the writer, so only committed changes become
     * visible to searchers acquired after this call.
     */
    protected void refresh() {

        if (searcherManager == null)
            return;

        try {
            searcherManager.maybeRefresh();
        } catch (IOException e) {
            logger.error(StringTable.get(423828) + e.getMessage());
        }
    }

    public StandardAnalyzer getAnalyzer() {
        return analyzer;
    }

    public void dispose() {
        close();
    }

    // from ClusterListener
    @Override
    public void onEvent(ClusterEvent event) {
        // Other event types are ignored; on failure the error is logged and the event status is
        // left unchanged.
        if (event.getType() == 26) {
            try {
                // Passing false keeps a rebuild started by a cluster event from broadcasting
                // another refresh.
                rebuild(false);
                event.setStatus(0);
            } catch (Exception e) {
                Utilities.logError(null, e, StringTable.get(423799) + e.getMessage());
            }
        }
    }

    @Override
    public void setVersion(long size) {
        this.size = size;
    }

    @Override
    public long getVersion() {
        return size;
    }

    public boolean isIndexing() throws SurveyException {
        return status != null && status.isRunning();
    }

    // true when a searcher can currently be acquired
    public boolean isSearchable() {
        // The searcher is released right away; an UncheckedIOException from acquiring it
        // propagates to the caller.
        IndexSearcher searcher = acquireSearcher();

        boolean ret = (searcher != null);

        releaseSearcher(searcher);

        return ret;
    }
}
