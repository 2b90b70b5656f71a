/*
 * Keeps a single IndexWriter over a folder index and refills it from the database. init opens the
 * writer and starts a daemon thread that calls indexAll. indexAll deletes everything, walks the
 * folder list to add folder and survey documents with slash-joined paths, then adds user
 * documents, and commits only when it ran to the end. The rebuilding flag and indexProgress are
 * shared between that thread and callers of the is...Indexed checks and getIndexProgress, and the
 * flag is changed only under the instance lock.
 */
package com.bridalix.survey.business.lucene;

import com.bridalix.survey.business.Folder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.SurveyManagerDB;
import com.bridalix.survey.database.UserDB;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * The search index of the administrators' search (AjaxAction): one Lucene document per folder
 * (category "2"), survey ("3") and user ("12") with the fields id, surveyName (the resource name),
 * path (folder path), login (owner) and users (the ids of the users it belongs to). Which
 * resources go in is a system setting (SystemGlobals survey/folder/user indexed, read from the
 * system info); a changed setting marks the index for rebuilding (SystemGlobals.isIndexing()).
 */
public class SearchIndexManager {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.lucene.SearchIndexManager");

	public static final Version LUCENE_VERSION = Version.LATEST;

	/**
	 * Created eagerly, so every caller shares one writer; until init succeeds the writer is null
	 * and the is...Indexed checks all report false.
	 */
	private static final SearchIndexManager instance = new SearchIndexManager();

	private final StandardAnalyzer analyzer = new StandardAnalyzer();
	private IndexWriter writer;
	/**
	 * Set and cleared only under the instance lock in indexAll, so at most one rebuild runs at a
	 * time.
	 */
	private boolean rebuilding = false;
	// percent done of the running rebuild, 100 when none runs
	private volatile int indexProgress = 100;

	private SearchIndexManager() {
	}

	public static SearchIndexManager getInstance() {
		return instance;
	}

	/**
	 * The index folder: the setting bridalix.search.index.path, else WEB-INF/index in the system
	 * home.
	 */
	public String getIndexPath() {
		String path = SystemGlobals.getProperty(SystemGlobals.SEARCH_INDEX_PATH);
		if (Utilities.isNullOrEmpty(path)) {
			path = SystemGlobals.getSystemHome() + File.separator + "WEB-INF" + File.separator + "index";
		}
		return path;
	}

	/**
	 * Opens the index; a new index, or one whose settings changed, is built in the background.
	 * A failure is logged and leaves the search empty, the system starts anyway.
	 */
	public synchronized void init() {
		File folder = new File(getIndexPath());
		// Read before the writer opens, because opening creates the folder; a folder that did not
		// exist forces the first full build.
		final boolean created = !folder.exists();
		try {
			writer = new IndexWriter(FSDirectory.open(folder.toPath()), new IndexWriterConfig(analyzer));
			// Committing at once writes a commit point, so the folder holds a readable, possibly
			// empty, index before the background build ends.
			writer.commit();
		} catch (Exception e) {
			log.error("SearchIndexManager.init(): cannot open the search index " + folder + "\n" + Utilities.getStackTraceAsString(e));
			return;
		}

		Thread t = new Thread("SearchIndexBuilder") {
			public void run() {
				try {
					indexAll(created);
				} catch (Exception e) {
					log.error("SearchIndexManager.init(): " + Utilities.getStackTraceAsString(e));
				}
			}
		};
		// A daemon thread does not keep the JVM alive, so shutdown need not wait for a long
		// rebuild.
		t.setDaemon(true);
		t.start();
	}

	public synchronized void destroy() {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (Exception e) {
			log.error("SearchIndexManager.destroy(): " + Utilities.getStackTraceAsString(e));
		}
		// Cleared even when close fails, so isIndexCurrent reports false and indexAll returns
		// early afterwards.
		writer = null;
	}

	public StandardAnalyzer getAnalyzer() {
		return analyzer;
	}

	public int getIndexProgress() {
		return indexProgress;
	}

	public boolean isSurveyToBeIndexed() {
		return SystemGlobals.isSurveyIndexed();
	}

	public boolean isFolderToBeIndexed() {
		return SystemGlobals.isFolderIndexed();
	}

	public boolean isUserToBeIndexed() {
		return SystemGlobals.isUserIndexed();
	}

	/**
	 * True when the index holds the surveys as the settings ask: not while a changed setting waits
	 * for the rebuild or the rebuild runs.
	 */
	public boolean isSurveyIndexed() {
		return isSurveyToBeIndexed() && isIndexCurrent();
	}

	public boolean isFolderIndexed() {
		return isFolderToBeIndexed() && isIndexCurrent();
	}

	public boolean isUserIndexed() {
		return isUserToBeIndexed() && isIndexCurrent();
	}

	/**
	 * Synchronized so it reads writer and rebuilding as last set under the lock by init, destroy
	 * and indexAll.
	 */
	private synchronized boolean isIndexCurrent() {
		return writer != null && !rebuilding && !SystemGlobals.isIndexing();
	}

	/**
	 * Rebuilds the whole index from the database; without force only when the settings changed
	 * since the last build. Returns at once when a rebuild already runs.
	 */
	public void indexAll(boolean force) throws Exception {
		synchronized (this) {
			// The check and the flag update share one lock, so a second caller sees rebuilding and
			// leaves; the slow work below runs outside the lock, so status queries don't wait for
			// it.
			if (writer == null || rebuilding || !(force || SystemGlobals.isIndexing())) {
				return;
			}
			rebuilding = true;
			indexProgress = 0;
		}
		try {
			log.info("SearchIndexManager.indexAll(): rebuilding the search index");
			// Every document goes, not only the changed kind, since the settings decide per kind
			// whether anything is added back.
			writer.deleteAll();
			Folder[] folders = new SurveyManagerDB().getFolderList();
			ArrayList users = isUserToBeIndexed() ? new UserDB().loadAllUsers() : new ArrayList();
			// Progress counts folders and users, not surveys: 3 folders and 1 user give 25, 50,
			// 75, then 100. With no folders and no users neither loop runs, so total is never used
			// as a zero divisor.
			int total = folders.length + users.size();
			int done = 0;

			// Maps from folder id to name and to parent id, filled together so any id found in
			// names also has a parent entry for buildPath.
			HashMap names = new HashMap();
			HashMap parents = new HashMap();
			for (int i = 0; i < folders.length; i++) {
				names.put(new Long(folders[i].getFolderId()), folders[i].getFolderName());
				parents.put(new Long(folders[i].getFolderId()), new Long(folders[i].getParentFolderId()));
			}

			for (int i = 0; i < folders.length && !SystemGlobals.isAllThreadsStopped(); i++) {
				Folder folder = folders[i];
				// A folder's own path stops at its parent, while its surveys get a path that ends
				// with the folder itself.
				String path = buildPath(folder.getParentFolderId(), names, parents);
				if (isFolderToBeIndexed()) {
					writer.addDocument(createDocument("2", folder.getFolderId(), folder.getFolderName(), path, "", ""));
				}
				if (isSurveyToBeIndexed()) {
					String surveyPath = buildPath(folder.getFolderId(), names, parents);
					ArrayList surveys = folder.getSurveys();
					for (int j = 0; j < surveys.size(); j++) {
						ListItem survey = (ListItem) surveys.get(j);
						// content type 1 is a question library, not a survey
						if (Integer.valueOf(1).equals(survey.getAttribute())) {
							continue;
						}
						// The owner login and the "created by" attribute fill the login and users
						// fields of the survey document.
						writer.addDocument(createDocument("3", survey.getListItemId(), survey.getListItemName(), surveyPath,
								survey.getAttribute("login"), survey.getAttribute("created by")));
					}
				}
				indexProgress = ++done * 100 / total;
			}

			for (int i = 0; i < users.size() && !SystemGlobals.isAllThreadsStopped(); i++) {
				ListItem user = (ListItem) users.get(i);
				writer.addDocument(createDocument("12", user.getListItemId(), user.getListItemName(), "",
						user.getListItemName(), "" + user.getListItemId()));
				indexProgress = ++done * 100 / total;
			}

			// Checked again after both loops because either loop can end early on this flag.
			if (SystemGlobals.isAllThreadsStopped()) {
				// stopped before the end: the index stays marked for rebuilding
				SystemGlobals.setIndexing(true, true);
				return;
			}
			// Only a finished build is committed, and only then is the rebuild mark cleared.
			writer.commit();
			SystemGlobals.setIndexing(false, true);
			log.info("SearchIndexManager.indexAll(): the search index holds " + writer.numDocs() + " resources");
		} finally {
			// Runs on every exit, including exceptions and the early return, so the flag never
			// stays set and the progress shows 100 again.
			synchronized (this) {
				rebuilding = false;
				indexProgress = 100;
			}
		}
	}

	// "Top/Sub/" for a folder whose parents are Top and Sub
	private String buildPath(long folderId, HashMap names, HashMap parents) {
		StringBuffer path = new StringBuffer();
		// Walks up through parents, putting each name in front: for Sub, whose parent Top has a
		// parent that is not a folder, it yields "Top/Sub/". The loop ends at an id that is not a
		// folder, and the depth limit of 100 ends it on a parent cycle.
		for (int depth = 0; names.containsKey(new Long(folderId)) && depth < 100; depth++) {
			path.insert(0, names.get(new Long(folderId)) + "/");
			folderId = ((Long) parents.get(new Long(folderId))).longValue();
		}
		return path.toString();
	}

	/**
	 * Every value is stored so SearchHit can read it back; only surveyName is a TextField, split
	 * into words by the analyzer, while the others are indexed as one exact term. Null name, login
	 * and users become empty strings.
	 */
	private Document createDocument(String category, long id, String name, String path, String login, String users) {
		Document doc = new Document();
		doc.add(new StringField("category", category, Field.Store.YES));
		doc.add(new StringField("id", "" + id, Field.Store.YES));
		doc.add(new TextField("surveyName", name == null ? "" : name, Field.Store.YES));
		doc.add(new StringField("path", path, Field.Store.YES));
		doc.add(new StringField("login", login == null ? "" : login, Field.Store.YES));
		doc.add(new StringField("users", users == null ? "" : users, Field.Store.YES));
		return doc;
	}
}
