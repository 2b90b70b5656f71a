package search;

import errors.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Folder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.NewSurveyFolderEvent;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyFolderDeletedEvent;
import com.bridalix.survey.event.events.SurveyUpdatedEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.event.events.UserKeyLoginEvent;
import com.bridalix.survey.event.events.UserUpdateEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.IdList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.flexible.standard.parser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import app.survey.store.UserDao;

import strings.StringTable;

/**
 * Adds surveys to search index. 
 * <p>Listens for survey, folder and user events and updates the search index accordingly.
 * Question library surveys are not indexed.
 * <p>
 * This class also runs background threads {@link LuceneMainIndexerThread} (delta updates) and 
 * {@link LuceneMainIndexerNightlyThread} (full rebuild).
 * 
 */
public class SurveyIndexer extends IndexListener implements IEventListener {
	protected static Logger log = Logger.getLogger(StringTable.get(424551));

	public static final String categoryField = "category";
	public static final String surveyNameField = "surveyName";
	public static final String surveyIdField = "surveyId";

	private static final int SURVEY_TYPE = 3;
	
	/**
	 * Minute past 03:00 for the nightly rebuild, picked once per class load in the range 15 to 29.
	 */
	private static final int nightlyMinute = 15 + new Random().nextInt(15);

	private static SurveyIndexer instance = new SurveyIndexer();

	private ConcurrentLinkedQueue pending;
	
	public static final int maxPending = 10000;
	
	private LuceneMainIndexerThread mainThread;
	private LuceneMainIndexerNightlyThread nightlyThread;
	
	HashMap attributes = new HashMap();
	
	/** 
	 * Creates an instance of SurveyIndexer, and add listeners for events to track changes.<br>
	 */
	private SurveyIndexer() {
		// register for survey-related events 
		EventBusManager.instance().addListener(this, 4, 0);
		EventBusManager.instance().addListener(this, 4, 22);
		EventBusManager.instance().addListener(this, 4, 2);
		EventBusManager.instance().addListener(this, 4, 8);
		EventBusManager.instance().addListener(this, 4, 27);
		EventBusManager.instance().addListener(this, 4, 10);
		EventBusManager.instance().addListener(this, 1, 0);
		EventBusManager.instance().addListener(this, 1, 3);
		EventBusManager.instance().addListener(this, 1, 2);
		
		pending = new ConcurrentLinkedQueue();
	}
	
	/**
	 * Returns a singleton instance of this class. 
	 * @return the shared instance
	 */
	public static SurveyIndexer getInstance() {
		return instance;
	}

	/**
	 * Starts background threads for this class.
	 * @return always true
	 */
	public synchronized boolean startThreads() {
		// Each thread is created only once, so repeated calls do not start duplicate threads.
		if(nightlyThread == null) {
			nightlyThread = new LuceneMainIndexerNightlyThread();
			nightlyThread.start();
			SystemGlobals.registerThread(nightlyThread);
		}
		
		if(mainThread == null) {
			mainThread = new LuceneMainIndexerThread();
			mainThread.start();
			SystemGlobals.registerThread(mainThread);
		}
		return true;
	}
	
	/**
	 * Forces rebuild of the search index. Must be called only if the rebuild thread 
	 * has been started; otherwise exception is thrown.
	 * 
	 * @throws Exception
	 */
	public synchronized void reindex() throws Exception {
		// Requires startThreads to have been called first. Being synchronized, a rebuild cannot
		// overlap another call to reindex or startThreads.
		if(nightlyThread == null) throw new IllegalAccessException(StringTable.get(425257));
		indexAll();
	}
	
	/**
	 * Add or update a single item in the search index.
	 * 
	 * @param item	list item with ID, name, etc.
	 * @throws ParseException
	 */
	private void indexItem(ListItem item, String typeCode, String path) throws ParseException, app.exception.SurveyException {
		
		if (log.isDebugEnabled()) {
			log.debug(StringTable.get(425106) + item.getListItemName() + StringTable.get(425116) + item.getListItemId() + StringTable.get(425127) + typeCode);
		}

		try {
			// query matching this item's existing entries
			BooleanQuery all = new BooleanQuery();
			all.add(new TermQuery(new Term(StringTable.get(424609), typeCode)), BooleanClause.Occur.MUST);
			all.add(new TermQuery(new Term(StringTable.get(424618), item.getListItemId()+"")), BooleanClause.Occur.MUST);
			
			// delete from index if exists
			if (!LuceneIndex.getInstance().isIndexing()) {
				// Removes the item's previous document of the same category and ID first, so
				// re-indexing replaces an entry rather than duplicating it. This is skipped while
				// a full rebuild is in progress.
				deleteDocuments(all);
			}
			
			IdList groups = new UserDao().getIdList(null, item.getListItemId(), Long.parseLong(typeCode));
			Document doc = new Document();
			doc.add(new StringField(StringTable.get(424609), typeCode, Field.Store.YES));
			doc.add(new StringField(StringTable.get(424618), item.getListItemId()+"", Field.Store.YES));
			doc.add(new TextField(StringTable.get(425139), item.getListItemName(), Field.Store.YES));
			
			if (path != null) {
				doc.add(new StringField(StringTable.get(425150), path, Field.Store.YES));
			}
			
			// Group IDs are stored as the IdList's string form, and only when the list is
			// non-empty.
			if (groups != null && 0 < groups.size()) {
				doc.add(new StringField(StringTable.get(425155), groups.toString(), Field.Store.YES));
			}
			
			doc.add(new TextField(StringTable.get(425139), item.getListItemName(), Field.Store.YES));
			
			// for surveys and question library items, store their numeric attributes
			int itemType = Integer.parseInt(typeCode);
			// typeCode must parse as both long and int. A non-numeric code throws
			// NumberFormatException, which is not caught here.
			switch (itemType) {
			case 3:
			case 11:
				String surveyId = item.getAttribute(StringTable.get(425030));
				if (!Utilities.isNullOrEmpty(surveyId)) {
					// Survey number and state are stored as numeric fields. A non-numeric
					// attribute value throws NumberFormatException out of this method.
					doc.add(new LongField(StringTable.get(425030), Long.parseLong(surveyId), Field.Store.YES));
				}
				String surveyState = item.getAttribute(StringTable.get(425041));
				if (!Utilities.isNullOrEmpty(surveyState)) {
					doc.add(new LongField(StringTable.get(425041), Long.parseLong(surveyState), Field.Store.YES));
				}
			}

			if (item.getAttribute(StringTable.get(425064)) != null) {
				doc.add(new StringField(StringTable.get(425064), item.getAttribute(StringTable.get(425064)), Field.Store.YES));
			}
			
			LuceneIndex.getInstance().getWriter().addDocument(doc);
			// Commits after every single document. Batch callers such as indexSurveys and
			// indexFolder therefore pay one commit per item.
			LuceneIndex.getInstance().getWriter().commit();
			
			
		} catch (IOException e) {
			log.error(StringTable.get(425161) + item.getListItemId() + StringTable.get(425223) +  e.getMessage() + StringTable.get(398556) + Utilities.getStackTraceAsString(e));
			throw new app.exception.SurveyException(StringTable.get(425233) + item.getListItemId() + StringTable.get(398606));
		}

		// Reached only when the add and commit succeeded. An IOException leaves the method before
		// this point.
		indexUpdated();
	}
	
	/**
	 * Survey repository event handler. Add new survey to queue for indexing when
	 * changes to existing surveys are detected in the database.
	 * 
	 * @param event	source event, one of {@link com.bridalix.survey.event.events}
	 */
	@Override
	public void handleEvent(Event event) {
		
		// A new item is built for every event. Event types not matched below still reach the queue
		// carrying only their timestamp.
		ImportValidator item = new ImportValidator();
		item.init();
		
		// simply adds to queue, do actual indexing in the background.
		try {
			if (event instanceof NewSurveyEvent) {
				NewSurveyEvent newSurveyEvent = (NewSurveyEvent)event;
				if (newSurveyEvent.isQuestionLibrary()) {
					// question library surveys are not indexed
					return;
				}
				item.setItemId(newSurveyEvent.getSurveyId());
				item.setItemName(newSurveyEvent.getSurveyName());
				item.setItemType(SURVEY_TYPE);
				item.setAttribute(StringTable.get(425064), newSurveyEvent.getLogin());
				addSurveyFields(item, newSurveyEvent.getSurveyId());
			} else if (event instanceof SurveyUpdatedEvent) {
				SurveyUpdatedEvent surveyEvent = (SurveyUpdatedEvent)event;
				if (surveyEvent.isQuestionLibrary() || surveyEvent.isPanelSignupSurvey()) {
					return;
				} else if (surveyEvent.getUserId() == -2L) {
					return;
				}
				item.setItemId(surveyEvent.getSurveyId());
				item.setItemName(surveyEvent.getSurveyName());
				item.setItemType(SURVEY_TYPE);
				item.setAttribute(StringTable.get(425064), SurveyService.getSurveyProperty(surveyEvent.getSurveyId(), surveyEvent.getUserId()));
				addSurveyFields(item, surveyEvent.getSurveyId());
			} else if (event instanceof SurveyDeletedEvent) {
				item.setItemId(((SurveyDeletedEvent)event).getSurveyId());
				item.setItemType(SURVEY_TYPE);
				item.markDeleted();
			} else if (event instanceof NewSurveyFolderEvent) {
				NewSurveyFolderEvent folderEvent = (NewSurveyFolderEvent)event;
				item.setItemId(folderEvent.getFolderId());
				item.setItemName(folderEvent.getFolderTitle());
				item.setItemType(2);
			} else if (event instanceof UserKeyLoginEvent) {
				UserKeyLoginEvent keyEvent = (UserKeyLoginEvent)event;
				item.setItemId(keyEvent.getUserKey());
				item.setItemName(keyEvent.getLoginName());
				item.setItemType(2);
			} else if (event instanceof SurveyFolderDeletedEvent) {
				item.setItemId(((SurveyFolderDeletedEvent)event).getFolderId());
				item.setItemType(2);
				item.markDeleted();
			} else if (event instanceof NewUserEvent) {
				
				NewUserEvent nuEvent = (NewUserEvent)event;
				item.setItemId(nuEvent.getNewUserId());
				item.setItemName(nuEvent.getNewUserLogin());
				item.setItemType(12);
				
			} else if (event instanceof UserUpdateEvent) {
				
				UserUpdateEvent nuEvent = (UserUpdateEvent)event;
				item.setItemId(nuEvent.getUpdatedUserId());
				item.setItemName(nuEvent.getUpdatedUserLogin());
				item.setItemType(12);
				
			} else if (event instanceof UserDeletedEvent) {
				
				UserDeletedEvent udEvent = (UserDeletedEvent)event;
				item.setItemId(udEvent.getDeletedUserId());
				item.setItemName(udEvent.getDeletedUserLogin());
				item.setItemType(12);
				item.markDeleted();

			}
		} catch (SurveyException e) {
			Utilities.logError(null, e, StringTable.get(425070) + e.getMessage());
			return;
		}
		
		// will be picked up by indexer thread
		item.setTimestamp(SystemClock.getCurrentTime());
		pending.add(item);
		// The queue is capped at maxPending by discarding the oldest entry. The 10001st queued
		// item pushes out the head, and that change is then never picked up by the indexer thread.
		if(maxPending < pending.size()) pending.poll();
	}

	private void addSurveyFields(ImportValidator item, long id) throws SurveyException {
		Survey survey = SurveyService.getSurvey(SystemGlobals.getSystemContext(), id);
		item.setAttribute(StringTable.get(425030), survey.getNumber()+"");
		item.setAttribute(StringTable.get(425041), survey.getState()+"");
	}

	/**
	 * Returns module name.
	 */
	@Override
	public String getName() {
		return StringTable.get(425010);
	}

	
	/**
	 * Indexes all available items.
	 */
	@Override
	public void indexAll() throws Exception {
		
		
		String rootName = LookupCache.getName(2, -1L);
		// The root folder is indexed first under ID -1, then the folder tree under it, then the
		// user list.
		indexItem(new ListItem(-1L, rootName), StringTable.get(424743), StringTable.get(399102));

		indexFolder(-1L, StringTable.get(399102) + rootName);
		
		indexSurveys();
		
		log.info(StringTable.get(424976));
	}
	
	/**
	 * Adds all items returned by {@link UserManager} to the index in batches. 
	 * Path is not added for each item.
	 * 
	 * @throws Exception
	 */
	public void indexSurveys() throws Exception {
		log.info(StringTable.get(424890));
		
		// Users are indexed only under the same index state in which countEntries counts them.
		if(!LuceneIndex.getInstance().isReadOnly()) return;
		
		final int incrementStep = 10;
		int startPos = 0;
		
		ArrayList temp;
		do {
			temp = UserManager.getUsers(SystemGlobals.getSystemContext(), startPos, incrementStep);
			for(int i = 0; i < temp.size(); i++) {
				indexItem((ListItem)temp.get(i), StringTable.get(424929), null);
			}
			startPos += incrementStep;
		} while (incrementStep <= temp.size());
		
		log.info(StringTable.get(424932));
	}

	/**
	 * Recursively adds items inside a folder to the index.
	 * 
	 * @param folderId  ID of folder to recursively add to index
	 * @param path  Path of this folder
	 * @throws ParseException
	 * @throws app.exception.SurveyException
	 */
	private void indexFolder(long folderId, String path) throws ParseException, app.exception.SurveyException {
		if (!LuceneIndex.getInstance().isStandby() && !LuceneIndex.getInstance().isMaster()) return;

		log.info(StringTable.get(424621) + folderId + StringTable.get(424676) + path + StringTable.get(186233));

		if (log.isDebugEnabled()) log.debug(StringTable.get(424685));
		
		try {
			Folder folder = SurveyService.getFolder(SystemGlobals.getSystemContext(), folderId);

			// On the master the folder's surveys are indexed, and on standby the subfolders
			// themselves. Recursion happens in both roles.
			if(LuceneIndex.getInstance().isMaster()) {
				// get all surveys in this folder
				ArrayList<ListItem> temp = folder.getSurveys();
				for (int i = 0; i < temp.size(); i++) {
					ListItem li = temp.get(i);
					// The survey's attribute must be an Integer, otherwise the cast throws. The
					// value 2 selects one category code, and every other value selects the other.
					indexItem(li, ((Integer) li.getAttribute()).intValue() == 2 ? StringTable.get(424738) : StringTable.get(424741), path);
				}
			}

			// index subfolders (depth-first)
			ArrayList temp = folder.getSubfolders();
			ListItem child;
			for (int i = 0; temp != null && i < temp.size(); i++) {
				child = (ListItem) temp.get(i);
				if (child == null) continue;

				if(LuceneIndex.getInstance().isStandby()) {
					indexItem(child, StringTable.get(424743), path);
				}
				// Depth-first walk in which each level appends the separator and the child's name
				// to the parent path.
				indexFolder(child.getListItemId(), path + StringTable.get(399102) + child.getListItemName());
			}
		} catch (SurveyException e) {
			// Any other survey error aborts the whole walk, with context added on the way out.
			e.addContext(StringTable.get(424745));
			throw e;
		} catch (AccessDeniedException ad) {
			// Access denial ends only this folder's walk. The caller's loop continues with the
			// remaining siblings.
			log.error(StringTable.get(424791) + ad.getMessage());
			return;
		}
		
		if(log.isDebugEnabled()) log.debug(StringTable.get(424839));
	}

	/**
	 * Delete specific item from the index.
	 * 
	 * @param surveyId		ID of item
	 * @param categoryCode	search index category code of item
	 * @throws ParseException
	 * @throws SurveyException
	 * @throws IOException
	 */
	public void deleteFromIndex(long surveyId, String categoryCode) throws ParseException,
			SurveyException, IOException {
		BooleanQuery all = new BooleanQuery();
		all.add(new TermQuery(new Term(StringTable.get(424609), categoryCode)), BooleanClause.Occur.MUST);
		all.add(new TermQuery(new Term(StringTable.get(424618), surveyId+"")), BooleanClause.Occur.MUST);
		
		// delete from index if exists
		if (!LuceneIndex.getInstance().isIndexing()) {
			deleteDocuments(all);
		}
	}

	
	/**
	 * This thread indexes the items queued in {@link SurveyIndexer#pending} every few seconds,
	 * and periodically refreshes and verifies the index (every 10 seconds by default).
	 * Note that this only does a partial rebuild of the search index.
	 * 
	 *
	 */
	private class LuceneMainIndexerThread extends Thread {
		private boolean started = false;

		protected LuceneMainIndexerThread() {
			super();
			setPriority(Thread.MIN_PRIORITY);
			setName(StringTable.get(426218));
			setDaemon(true);
		}

		@Override
		public void run() {
			long lastTick = 0;
			long lastIndex = 0;

			int delaySeconds;
			try {
				delaySeconds = Integer.parseInt(SystemGlobals.getProperty(StringTable.get(426017)));
				// Accepted range is 5 to 3600 seconds. Values outside it, such as 2, and
				// unparsable values fall back to 10.
				if(delaySeconds < 5 || 3600 < delaySeconds) delaySeconds = 10;
			} catch (NumberFormatException e) {
				delaySeconds = 10;
			}
			// At most 3600 * 1000 = 3,600,000 ms, so the int product cannot overflow before
			// widening to long.
			final long millisecondsInterval = delaySeconds*1000;
			
			do {
				try {
					while (!SystemGlobals.isAllThreadsStopped()) {
						try {
							// Polls every 3 seconds. Pending events are flushed on each pass,
							// while refresh and verification run only once the configured interval
							// has elapsed.
							sleep(3000);
						} catch (InterruptedException e) {
							log.warn(StringTable.get(426058));
							return; /* terminates the thread */
						}
						if(SystemGlobals.isAllThreadsStopped()) return;
						
						// exceptions are caught below so that the thread keeps running
						
						if(SystemGlobals.isInitialized()) flushPendingEvents();
						
						// Refresh and verification are skipped while a full rebuild is running and
						// are tried again on a later pass.
						if(millisecondsInterval < SystemClock.getCurrentTime() -lastIndex && !LuceneIndex.getInstance().isIndexing()) {
							LuceneIndex.getInstance().refresh();
							lastIndex = SystemClock.getCurrentTime();
							if(log.isDebugEnabled()) log.debug(StringTable.get(426121));
							verifyIndex();
						}
					}
					
					return;
				} catch (Exception e) {
					Utilities.logError(null, e, StringTable.get(426188));
					// Restarting the interval after a failure means the next refresh waits a full
					// interval instead of retrying on the following 3-second pass.
					lastIndex = SystemClock.getCurrentTime();

					// this thread shouldn't die if at all, but just in case: 
					if (!this.isAlive()) start();
				}
			} while (true);
		}
		
		/**
		 * Runs a simple search to check that the index can be searched.<br>
		 */		
		private void verifyIndex() {
			
			if(log.isDebugEnabled()) log.debug(StringTable.get(425633));

			try {
				if(LuceneIndex.getInstance().isIndexing()) return;
				if(!LuceneIndex.getInstance().isSearchable()) return;
			} catch (SurveyException e) {
				// A failed state check is only logged, and the verification search below still
				// runs.
				Utilities.logError(null, e, StringTable.get(425689));
			}
		
			LuceneSearcher searcher = new LuceneSearcher();
			ArrayList queries = new ArrayList();
			BooleanQuery any = new BooleanQuery();
			any.add(new TermQuery(new Term(StringTable.get(424609), StringTable.get(424741))), BooleanClause.Occur.SHOULD);
			queries.add(any);
			queries.add(new TermQuery(new Term(StringTable.get(425155), StringTable.get(425744))));
			
			BooleanQuery personal = new BooleanQuery();
			QueryParser parser = new QueryParser(StringTable.get(425139), LuceneIndex.getInstance().getAnalyzer());
            parser.setDefaultOperator(QueryParser.Operator.AND);
            
            Query q = null;
			try {
				q = parser.parse(StringTable.get(425748));
				personal.add(q, BooleanClause.Occur.SHOULD);
			} catch (org.apache.lucene.queryparser.classic.ParseException e) {
				log.error(StringTable.get(425757) + e.getMessage());
				return;
			}

            queries.add(personal);

			try {
				// With and = true, all three queries must match. At most one hit is fetched and
				// the result is discarded, so only the errors logged below matter.
				searcher.search(queries, true, 1);
			} catch (IOException e) {
				log.error(StringTable.get(425809) + e.getMessage());
			} catch (org.apache.lucene.queryparser.classic.ParseException e) {
				log.error(StringTable.get(425860) + e.getMessage());
			}

		}

		private void flushPendingEvents() {
			while(! pending.isEmpty()) {
				ImportValidator event = (ImportValidator)pending.peek();

				if (event == null) {
					return;
				}

				if(log.isDebugEnabled()) log.debug(StringTable.get(425388) + pending.size());
				
				// defer while items are still being queued quickly
				if (shouldDefer(event.getTimestamp())) return;
				
				ListItem temp = new ListItem(event.getItemId(), event.getItemName());
				String path = null;
				
				// Folder items get their folder path, and surveys get the path of their containing
				// folder. Any other type is indexed with no path.
				switch(event.getItemType()) {
					case 2:
						try {
							if(event.isDeleted()) {
								SurveyIndexer.this.deleteFromIndex(event.getItemId(), StringTable.get(424743));
							} else {
								path = SurveyService.getFolderPath(SystemGlobals.getSystemContext(), event.getItemId());
							}
						} catch (SurveyException e) {
							Utilities.logError(null, e, StringTable.get(425524) + event.getItemId());
						} catch (ParseException e) {
							Utilities.logError(null, e, StringTable.get(425555) + event.getItemId());
						} catch (IOException e) {
							Utilities.logError(null, e, StringTable.get(425555) + event.getItemId());
						}
						break;
						
					case SURVEY_TYPE:
					case 11:
						if(event.isDeleted()) {
							String msg = StringTable.get(425461) +  event.getItemId();
							try {
								SurveyIndexer.this.deleteFromIndex(event.getItemId(), StringTable.get(424741));	
							} catch (ParseException e) {
								Utilities.logError(null, e, msg);
							} catch (IOException e) {
								Utilities.logError(null, e, msg);
							} catch (SurveyException e) {
								Utilities.logError(null, e, msg);
							}
						} else {
							temp.setAttribute(StringTable.get(425030), event.getAttribute(StringTable.get(425030)));
							temp.setAttribute(StringTable.get(425041), event.getAttribute(StringTable.get(425041)));
							temp.setAttribute(StringTable.get(425064), event.getAttribute(StringTable.get(425064)));
							try {
								Survey s = SurveyService.getSurvey(SystemGlobals.getSystemContext(), event.getItemId());
								path = SurveyService.getFolderPath(SystemGlobals.getSystemContext(), s.getFolderId());
							} catch (SurveyException e) {
								Utilities.logError(null, e, StringTable.get(425491) + event.getItemId());
							}
						}
						
						break;
				}
				
				try {
					if (!event.isDeleted()) SurveyIndexer.this.indexItem(temp, event.getItemType()+"", path);
				} catch (ParseException e) {
					Utilities.logError(null, e, StringTable.get(425592));
				} catch (app.exception.SurveyException e) {
					Utilities.logError(null, e, StringTable.get(425592));
				}
				// The head item is removed only here, after its indexing attempt, so it stays
				// visible to shouldDefer while it is processed. Failures are logged and the item
				// is still dropped, never retried.
				pending.poll();	
			}			
		}
		
		/**
		 * Checks average age of items in the queue to determine if they're ready for indexing.
		 * Returns true if the average time since added is below a certain threshold 
		 * (in milliseconds) to indicate that items are still being added to the pending list.
		 * 
		 * @param lastWhen	time the item at the head of the queue was added
		 * @return true if indexing should be deferred
		 */
		private boolean shouldDefer(long lastWhen) {

			// Below 20 queued items the flush never waits, however recently they arrived.
			if (pending.size() < 20) return false;
			
			long difference = SystemClock.getCurrentTime() -lastWhen;
			// Average age per queued item. For example, a head added 300 ms ago with 20 items
			// queued gives 300 / 20 = 15 ms, which is below 30, so flushing waits for the queue to
			// settle.
			long average = difference / pending.size();			

			if(log.isDebugEnabled()) log.debug(StringTable.get(425319) + average);
			
			if (average < 30) return true;
			return false;
		}
	}

	/**
	 * This thread rebuilds the index on a regular basis (once a day).
	 *
	 */
	private class LuceneMainIndexerNightlyThread extends Thread {
		private boolean running = false;

		protected LuceneMainIndexerNightlyThread() {
			super();
			setPriority(Thread.MIN_PRIORITY);
			setName(StringTable.get(426392));
			setDaemon(true);
		}

		@Override
		public void run() {
			do {
				try {
					while (!SystemGlobals.isAllThreadsStopped()) {
						try {
							// Sleeps until the next scheduled time, then rebuilds and computes a
							// fresh delay.
							sleep(computeDelayToNextRun());
						} catch (InterruptedException e) {
							log.warn(StringTable.get(426285));
							return; /* terminates the thread */
						}
						if(SystemGlobals.isAllThreadsStopped()) return;

						log.debug(StringTable.get(426355));
						LuceneIndex.getInstance().rebuild(false);

					}
					
					return;

				} catch (Exception e) {
					Utilities.logError(null, e, StringTable.get(426355));
				
					// this thread shouldn't die if at all, but just in case: 
					if (!this.isAlive()) start();
				}
			} while (true);
		}

		private synchronized boolean setRunning(boolean startNow) {
			if(startNow && running) return false;
			
			running = startNow;
			return true;
		}

		/**
		 * Calculates time to wait before executing the next batch job.<br>
		 * 
		 * @return	Number of ms to wait before executing job.
		 */
		private long computeDelayToNextRun() {
			Calendar now = Calendar.getInstance();
			Calendar nextRun = Calendar.getInstance();
			nextRun.set(Calendar.HOUR_OF_DAY, 3);
			nextRun.set(Calendar.MINUTE, nightlyMinute);
			nextRun.set(Calendar.SECOND, 0);
			nextRun.set(Calendar.MILLISECOND, 0);
			// Always moves the run to the next day, so a call at 01:00 waits about 26 hours rather
			// than 2.
			nextRun.add(Calendar.DATE, 1);
			long delay = nextRun.getTimeInMillis() -now.getTimeInMillis();
			// Falls back to a full day of 86,400,000 ms if the computed delay is negative.
			if (delay < 0)
				delay = 86400000;
			log.info(StringTable.get(426242) + nextRun.getTime().toString()
					+ StringTable.get(420720) + Utilities.formatDuration(delay));
			return delay;
		}
	}


	@Override
	public void countEntries(IndexStatus statistic) throws SurveyException {
		super.countEntries(statistic);
		
		// Outside development mode the count is cached for one hour. Within that hour the previous
		// total is reported without querying.
		if (!SystemGlobals.isDevelopmentMode() && SystemClock.getCurrentTime() - lastCheckTime < 60 * 60 * 1000) {
			statistic.setCount(lastCount);
			return;
		}
			
		// Sums the item counts for each role the index currently has.
		int count = 0;
		
		if (LuceneIndex.getInstance().isMaster()) {
			count += SurveyService.countAllSurveys();
		}
		
		if (LuceneIndex.getInstance().isStandby()) {
			count += SurveyService.countRootItems();
		}
		
		if (LuceneIndex.getInstance().isReadOnly()) {
			count += UserManager.countUsers();
		}
		
		lastCount = count;
		lastCheckTime = SystemClock.getCurrentTime();
		statistic.setCount(lastCount);
	}
	
}
