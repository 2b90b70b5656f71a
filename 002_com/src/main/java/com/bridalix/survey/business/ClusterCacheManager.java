/*
 * Joins a JGroups NotificationBus channel, sends typed ClusterEvent objects to the other nodes,
 * and passes incoming events to local listeners kept in one list per event type. getInstance
 * creates the singleton lazily, and only when clustering is enabled. The constructor fills the 24
 * handler lists, starts a daemon poller thread, registers the built-in ClusterEventHandler and
 * only then starts the bus, so an incoming event always finds its handler table ready. Incoming
 * events go through handleNotification into dispatchEvent, which calls handlers in the order they
 * were registered until one cancels the event. File events copy repository files between nodes
 * through downloadAndStore, and the coordinator keeps the clocks and the stored member list in
 * step.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.CacheAccess.CacheStore;
import com.bridalix.survey.business.Errors.DataAccessException;
import com.bridalix.survey.business.Strings.StringDecoder;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.jgroups.Address;
import org.jgroups.Version;
import org.jgroups.blocks.NotificationBus;
import org.jgroups.stack.IpAddress;

/**
 * This class is essentially a facade on the NotificationBus class.
 */
public class ClusterCacheManager implements NotificationBus.Consumer {

	private static final String START_TIME_KEY = "responseTestStartTime";

	private static final Logger log = Logger.getLogger(StringDecoder.decode(2972));
	/**
	 * Pause of 300000 ms, five minutes, before every pass of ClusterMemberThread, including the
	 * first one.
	 */
	private static final int POLL_INTERVAL_MS = 5 * 60 * 1000;

	/**
	 * Static and started only while null, so the constructor never starts a second poller thread.
	 */
	private static ClusterMemberThread memberThread;
	private static ClusterCacheManager instance;
	/**
	 * The list index is the event type. The constructor creates lists for types 0 to 23, and a
	 * type of 24 or more makes get(type) throw IndexOutOfBoundsException in addHandler,
	 * removeHandler and dispatchEvent.
	 */
	private static ArrayList handlersByType = new ArrayList(24);
	/**
	 * Holds the protocol stack actually passed to the bus, which is either the configured property
	 * or defaultConfig.
	 */
	private static String clusterConfig;
	private static ClusterEventHandler eventHandler;

	/**
	 * Stays null until startBus succeeds, and is set back to null by stopBus and shutdown. Every
	 * send method, isCoordinator and getMembers2 dereference it.
	 */
	private NotificationBus notificationBus;
	/**
	 * Shared by getResponseTimes and recordResponseTime: one start-time entry under a fixed key,
	 * plus one entry per address with its elapsed milliseconds.
	 */
	private HashMap responseTimes;
	/**
	 * JGroups protocol stack string, used only when the configured property is null or blank.
	 */
	private String defaultConfig;

	/**
	 * Maps published file URLs to their checksums and, on the coordinator, stores the member list.
	 * publishFile writes it and the poller thread reads it.
	 */
	CacheStore cacheStore;

	private ClusterCacheManager() {
		notificationBus = null;
		responseTimes = new HashMap();
		defaultConfig = "UDP(mcast_addr=228.8.8.6;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):pbcast.FD(timeout=20000):VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=5000):pbcast.STABLE(desired_avg_gossip=5000):FRAG(frag_size=4096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=true;print_local_addr=true):pbcast.STATE_TRANSFER";

		// instance is assigned inside startBus, so once a construction has completed, any further
		// construction is refused here.
		if (instance != null)
			throw new IllegalStateException(StringDecoder.decode(76815));

		log.info(Version.printVersion());
		cacheStore = new CacheStore();

		// The lists must exist before the addHandler calls below, which fetch them by index.
		for (int i = 0; i < 24; i++) {
			handlersByType.add(i, new ArrayList());
		}

		// The thread's first pass runs only after POLL_INTERVAL_MS, so the bus started below is
		// normally up by then.
		if (memberThread == null) {
			memberThread = new ClusterMemberThread();
			memberThread.start();
		}

		// One shared handler object is registered for the five types its switch handles. It gets
		// its id on the first addHandler call, and the later calls keep that id.
		eventHandler = new ClusterEventHandler();
		addHandler(eventHandler, 7);
		addHandler(eventHandler, 19);
		addHandler(eventHandler, 3);
		addHandler(eventHandler, 21);
		addHandler(eventHandler, 22);

		/*
		 * The bus must be started when all event handling mechanisms are ready.
		 */
		startBus();
	}

	public static ClusterCacheManager getInstance() {
		// Returns null when clustering is disabled, so every caller must check for null before
		// use.
		if (!SystemGlobals.isClusterEnabled())
			return null;

		if (instance == null)
			instance = new ClusterCacheManager();

		return instance;
	}

	public void sendUserEvent(String action, User u) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76756) + action + StringDecoder.decode(76807) + u);

		// Every send method follows the same pattern: build an event of a fixed type, put its
		// arguments under fixed keys and hand it to the bus. Receivers must read the same keys.
		ClusterEvent evt = new ClusterEvent(4);
		evt.putData(StringDecoder.decode(1200), action);
		evt.putData(StringDecoder.decode(73524), u);
		notificationBus.sendNotification(evt);
	}

	public void sendStringEvent(String msg) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76701) + msg);

		ClusterEvent evt = new ClusterEvent(5);
		evt.putData(StringDecoder.decode(1200), msg);
		notificationBus.sendNotification(evt);
	}

	public void sendSettingsEvent(boolean a, long b, int c) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76623) + a);

		ClusterEvent evt = new ClusterEvent(14);
		// All three values travel as strings, so receivers must parse them back; for example, b =
		// 1500 is sent as "1500". The key used for b is the same one sendTimeEvent and
		// sendLimitEvent use.
		evt.putData(StringDecoder.decode(76691), a + "");
		evt.putData(StringDecoder.decode(-21723), b + "");
		evt.putData(StringDecoder.decode(76696), c + "");
		notificationBus.sendNotification(evt);
	}

	/**
	 * Sends an event carrying the given time in milliseconds.
	 * 
	 * @param time
	 *            time in milliseconds
	 */
	public void sendTimeEvent(long time) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76549) + time);

		ClusterEvent evt = new ClusterEvent(15);
		evt.putData(StringDecoder.decode(-21723), time + "");
		notificationBus.sendNotification(evt);
	}

	public void sendUserUpdate(User user) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76492) + user);

		ClusterEvent evt = new ClusterEvent(6);
		evt.putData(StringDecoder.decode(73524), user);
		notificationBus.sendNotification(evt);
	}

	/**
	 * Send a time sync event to instruct the other nodes to synchronize their
	 * local clock with the clock of this node. A message of this kind should
	 * only be sent by the coordinator node of the JGroups cluster.
	 */
	public void sendTimeSync() {
		// Clock.update runs first so the value sent is current. Receivers copy it into their own
		// Clock in case 3 of ClusterEventHandler.
		Clock.update();
		Long now = new Long(Clock.currentTimeMillis());

		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76422) + new Date(now.longValue()).toString());

		ClusterEvent evt = new ClusterEvent(3);
		evt.putData(StringDecoder.decode(76487), now);
		notificationBus.sendNotification(evt);
	}

	/**
	 * Registers a file below the repository URL in the cache store and tells
	 * the other nodes of the cluster to download it.
	 * 
	 * @param localFile
	 *            path of the file relative to the repository URL
	 * @param publishedPath
	 *            checksum handed on to the receiving nodes
	 */
	public void publishFile(String localFile, String publishedPath) {
		String repository = SystemGlobals.getRepositoryUrl();

		// With no repository URL configured, nothing is stored or sent; the method only logs a
		// warning.
		if (repository == null || repository.trim().equals("")) {

			log.warn(StringDecoder.decode(76163));
			return;
		}

		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76260) + localFile);

		// replaceAll treats its first argument as a regular expression. These two replacements
		// rewrite localFile before it is appended to the repository URL.
		localFile = localFile.replaceAll(StringDecoder.decode(2736), StringDecoder.decode(76329));
		localFile = localFile.replaceAll(StringDecoder.decode(76333), StringDecoder.decode(76335));

		// The same URL becomes both the cache-store key and the event value. The poller on each
		// node and the receivers of the event therefore download the same address.
		String url = SystemGlobals.getRepositoryUrl() + StringDecoder.decode(2863) + localFile;

		try {
			// If storing fails, the error is only logged and the event is still sent, so other
			// nodes fetch the file now but the poller will not fetch it again later.
			cacheStore.addItem(url, publishedPath);
		} catch (DataAccessException e) {
			Utilities.logError(null, e, StringDecoder.decode(76339));
		}

		ClusterEvent evt = new ClusterEvent(7);
		evt.putData(StringDecoder.decode(76155), url);
		evt.putData(StringDecoder.decode(76413), publishedPath);
		notificationBus.sendNotification(evt);
	}

	public void sendDeleteEvent(String path) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76088) + path);

		ClusterEvent evt = new ClusterEvent(19);
		// The path goes under the same key publishFile uses for the URL. Case 19 of
		// ClusterEventHandler reads it from there and deletes the matching local file.
		evt.putData(StringDecoder.decode(76155), path);
		notificationBus.sendNotification(evt);
	}

	public void sendResetEvent() {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(76036));

		// A type 0 event carries no data at all.
		ClusterEvent evt = new ClusterEvent(0);
		notificationBus.sendNotification(evt);
	}

	public void sendCleanupEvent(long time) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75980));

		ClusterEvent evt = new ClusterEvent(20);
		evt.putData(StringDecoder.decode(76028), time + "");
		notificationBus.sendNotification(evt);
	}

	public void sendLimitEvent(long limit) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75928));

		ClusterEvent evt = new ClusterEvent(18);
		evt.putData(StringDecoder.decode(-21723), limit + "");
		notificationBus.sendNotification(evt);
	}

	public void sendTickEvent(long total) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75874) + total);

		ClusterEvent evt = new ClusterEvent(1);
		// Unlike the settings and time events, the value is sent as a Long object rather than a
		// string.
		evt.putData(StringDecoder.decode(67687), new Long(total));
		notificationBus.sendNotification(evt);
	}

	public void sendLongStringEvent(long user, String message) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75787) + user + StringDecoder.decode(75853) + message);

		ClusterEvent evt = new ClusterEvent(10);
		evt.putData(StringDecoder.decode(75780), new Long(user));
		evt.putData(StringDecoder.decode(75865), message);
		notificationBus.sendNotification(evt);
	}

	public void sendTimeoutEvent(long count) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75709) + count);

		ClusterEvent evt = new ClusterEvent(11);
		evt.putData(StringDecoder.decode(75780), new Long(count));
		notificationBus.sendNotification(evt);
	}

	public void sendEntryEvent(String entry, long time) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75639) + entry + StringDecoder.decode(75600) + time);

		ClusterEvent evt = new ClusterEvent(16);
		evt.putData(StringDecoder.decode(75618), entry);
		evt.putData(StringDecoder.decode(75628), new Long(time));
		notificationBus.sendNotification(evt);
	}

	public void sendEntryUpdateEvent(String entry, long active) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(75530) + entry + StringDecoder.decode(75600) + active);

		// Builds the same type and keys as sendEntryEvent, with active in place of time, so
		// receivers cannot tell the two calls apart.
		ClusterEvent evt = new ClusterEvent(16);
		evt.putData(StringDecoder.decode(75618), entry);
		evt.putData(StringDecoder.decode(75628), new Long(active));
		notificationBus.sendNotification(evt);
	}

	public String getCachedValue(String item) {
		String val = null;

		try {
			// Any exception from the store is logged at debug level and null is returned. A null
			// result can therefore mean either a missing item or a failed lookup.
			val = cacheStore.getValue(item);
		} catch (Exception e) {
			log.debug(StringDecoder.decode(4628) + item + StringDecoder.decode(4702) + Utilities.getStackTraceAsString(e));
		}

		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(4705) + val);
		return val;
	}

	/**
	 * Synchronous shutdown
	 */
	public void stopBus() {
		if (log.isInfoEnabled())
			log.info(StringDecoder.decode(4564));
		// Requires a started bus. After this call the bus is null, so a second stop or any send
		// throws NullPointerException.
		notificationBus.stop();
		notificationBus = null;

		if (log.isInfoEnabled())
			log.info(StringDecoder.decode(4595));
	}

	/**
	 * Synchronous shutdown
	 */
	public synchronized void shutdown() {
		// Does the same as stopBus, but is synchronized on the instance, so it cannot overlap a
		// running getResponseTimes measurement.
		if (log.isInfoEnabled())
			log.info(StringDecoder.decode(4564));

		notificationBus.stop();
		notificationBus = null;

		if (log.isInfoEnabled())
			log.info(StringDecoder.decode(4595));
	}

	public boolean isCoordinator() {
		return notificationBus.isCoordinator();
	}

	public Vector getMembers2() {
		// Reads the member list of the channel's current view, as used by isAlone and
		// pushMemberList.
		return notificationBus.getChannel().getView().getMembers();
	}

	public void addHandler(ClusterEventListener handler, int type) {
		// An id is assigned only when the handler has none, so a handler registered under several
		// types keeps one id. removeHandler relies on that id to find the handler again in each
		// type's list.
		if (handler.getTimestamp() == 0L)
			handler.setTimestamp(uniqueTimestamp());

		ArrayList list = (ArrayList) handlersByType.get(type);
		list.add(handler);
	}

	public void removeHandler(ClusterEventListener handler, int type) {
		ArrayList list = (ArrayList) handlersByType.get(type);
		// Matches by timestamp id rather than object identity, and removes only the first match.
		// If no handler matches, the list stays unchanged.
		for (int i = 0; i < list.size(); i++) {
			if (((ClusterEventListener) list.get(i)).getTimestamp() == handler.getTimestamp()) {
				list.remove(i);
				break;
			}
		}
	}

	/**
	 * Implemented to make class conform to Consumer interface.
	 */
	public java.io.Serializable getCache() {
		// Returning null means this consumer never offers state to the bus.
		return null;
	}

	/**
	 * Receives an event and distributes it to the local event handlers.
	 */
	public void handleNotification(Serializable event) {
		log.debug(StringDecoder.decode(4525) + event);

		// The cast assumes that every notification on this bus is a ClusterEvent; any other object
		// throws ClassCastException here.
		dispatchEvent((ClusterEvent) event);
	}

	/**
	 * Callback when a member joins the cluster.
	 * 
	 * @param address
	 *            address of the new member
	 */
	public void memberJoined(Address address) {
		// The bus calls this on every node, but only a coordinator that is not alone acts on it.
		boolean isCoordinator = isCoordinator();

		log.info(StringDecoder.decode(4333) + address);
		log.info(StringDecoder.decode(4159) + isCoordinator);

		/*
		 * Only a coordinator that is not the single member of the cluster has
		 * anyone to exchange settings data and the clock with.
		 */
		if (isCoordinator && !isAlone() && !isAlone()) {
			/*
			 * Collect the data from the local handlers and send it to the
			 * cluster.
			 */
			log.info(StringDecoder.decode(4367));
			// A type 9 event is used only locally, as a collector. Local handlers are expected to
			// put the settings into it, and they are read back from it after dispatch.
			ClusterEvent evt1 = new ClusterEvent(9);
			dispatchEvent(evt1);

			Serializable settings = (Serializable) evt1.getData(StringDecoder.decode(4437));
			if (log.isDebugEnabled()) {
				log.debug(StringDecoder.decode(4443) + settings);
			}

			// The settings are null when no local handler filled them in, and then nothing is
			// broadcast.
			if (settings != null) {
				ClusterEvent evt2 = new ClusterEvent(8);
				evt2.putData(StringDecoder.decode(4437), settings);
				notificationBus.sendNotification(evt2);
			}

			/*
			 * Let the local handlers react to the new member.
			 */
			if (log.isDebugEnabled()) {
				log.debug(StringDecoder.decode(4471));
			}

			// The type 23 event carrying the joining address is dispatched only to local handlers;
			// it is never sent over the bus.
			ClusterEvent evt3 = new ClusterEvent(23);
			evt3.putData(StringDecoder.decode(4512), address);

			dispatchEvent(evt3);

			/*
			 * Finally always synchronize clocks between the cluster members.
			 */
			sendTimeSync();
		}
	}

	public void sendMapEvent(HashMap values) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(4242));

		ClusterEvent evt = new ClusterEvent(12);
		evt.putData(StringDecoder.decode(4321), values);
		notificationBus.sendNotification(evt);
	}

	/**
	 * Callback when a member leaves the cluster.
	 * 
	 * @param address
	 *            address of the leaving member
	 */
	public void memberLeft(Address address) {
		log.info(StringDecoder.decode(4210) + address);

		// The coordinator re-synchronizes the remaining members' clocks whenever more than one
		// node is left.
		boolean isCoordinator = isCoordinator();
		log.info(StringDecoder.decode(4159) + isCoordinator);

		// If the local node is the only member of a single-node cluster,
		// there is no one to notify of the change.
		if (isCoordinator && !isAlone())
			sendTimeSync();
	}

	/**
	 * Lets subclasses and classes in the same package send an event they built themselves.
	 */
	protected void sendEvent(ClusterEvent evt) {
		notificationBus.sendNotification(evt);
	}

	/**
	 * Creates the notification bus and joins the event channel.
	 */
	private void startBus() {
		// Set before the blocking start, so a getInstance call made while the bus connects returns
		// this object instead of constructing another one.
		instance = this;

		try {
			clusterConfig = SystemGlobals.getProperty2(StringDecoder.decode(3965));

			// A null or blank property falls back to defaultConfig.
			if (clusterConfig == null || clusterConfig.trim().equals("")) {
				log.info(StringDecoder.decode(3989));
				clusterConfig = defaultConfig;
			}

			log.info(StringDecoder.decode(4102));
			notificationBus = new NotificationBus(StringDecoder.decode(4148), clusterConfig);
			// Blocking call. Returns when Channel is connected, the service
			// started
			// and is ready to be used
			notificationBus.start();

			// Set the channel options before the consumer is registered
			notificationBus.getChannel().setOpt(3, Boolean.FALSE);
			notificationBus.getChannel().setOpt(5, Boolean.TRUE);

			/*
			 * Associate local application event consumer with event bus.
			 */
			notificationBus.setConsumer(this);
			log.info(StringDecoder.decode(4159) + isCoordinator());

		} catch (Throwable e) {
			// Every Throwable is caught here, so the constructor still returns. The singleton can
			// then exist with a null bus, or with a started bus that has no consumer registered.
			Utilities.logError(null, e, StringDecoder.decode(4182));
		}
	}

	/**
	 * Returns true unless the cluster has more than one member.
	 * 
	 * @return whether this node is alone in the cluster
	 */
	private boolean isAlone() {
		// A null member list counts as alone. For example, a view of two members returns false and
		// a view of one returns true.
		Vector members = getMembers2();
		if (members != null && members.size() > 1)
			return false;

		return true;
	}

	/**
	 * Passes the event to the handlers registered for its type, in order,
	 * until one of them cancels it.
	 * 
	 * @param evt
	 *            the event to dispatch
	 */
	private void dispatchEvent(ClusterEvent evt) {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(3863) + evt.getType());

		// The event type selects the handler list, and handlers run in the order they were added.
		ArrayList list = (ArrayList) handlersByType.get(evt.getType());
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(3907) + list.size());

		for (int i = 0; i < list.size(); i++) {
			((ClusterEventListener) list.get(i)).handleEvent(evt);
			// Once a handler cancels the event, handlers added later for that type never see it.
			// For example, case 3 of ClusterEventHandler cancels after setting the clock.
			if (evt.isCancelled()) {
				return;
			}
		}
	}

	/**
	 * Returns a unique timestamp to uniquely identify an event handler. A
	 * handler gets it when it is added with a zero timestamp, and the
	 * timestamp is used to find it again when it is removed.
	 * 
	 * @return the timestamp
	 */
	private synchronized long uniqueTimestamp() {
		// Because the method is synchronized and sleeps at least 1 ms before reading the clock,
		// consecutive calls return different milliseconds unless the system clock is set back.
		try {
			Thread.sleep(1L);
		} catch (InterruptedException e) {
			// Swallow
		}

		return System.currentTimeMillis();
	}

	/**
	 * Downloads the file at the given URL into the local repository directory
	 * unless a file with the given CRC32 checksum is already there.
	 * 
	 * @param url
	 *            URL of the file
	 * @param crc32
	 *            expected CRC32 checksum, or null
	 */
	private void downloadAndStore(String url, String crc32) {
		log.debug(StringDecoder.decode(3178) + url + StringDecoder.decode(3222) + crc32);

		// Only the part of the URL from this marker onward is mapped below the local repository
		// directory. A URL without the marker is skipped with a warning.
		int ind = url.indexOf(StringDecoder.decode(2944));
		BufferedInputStream sStream = null;
		OutputStream tStream = null;
		File saveFile = null;
		String filename = Utilities.getFileName(url);

		if (ind < 0) {
			log.warn(StringDecoder.decode(3238) + url);
			return;
		}

		try {
			// Ensure local directory structure is in place before downloading
			// and storing file
			String relPath = url.substring(ind);
			// The repository check runs before mkdirs, so a path whose segments resolve outside
			// the repository creates no directories.
			File storeDir = resolveStoreDir(relPath);
			if (!isInRepository(new File(storeDir, filename))) {
				log.warn("File outside repository directory: " + url);
				return;
			}
			if (!storeDir.exists()) {
				storeDir.mkdirs();
			}

			saveFile = new File(storeDir, filename);
			boolean doDownload = false;

			// The file is downloaded when it is missing or when no checksum is given. When a
			// checksum is given, it is downloaded only if the existing file's CRC32 differs from
			// it.
			if (!saveFile.exists())
				doDownload = true;
			else if (crc32 != null) {
				/*
				 * Ensure existing file isn't corrupt
				 */
				FileInputStream fis = new FileInputStream(saveFile);
				CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
				BufferedInputStream in = new BufferedInputStream(cis);
				byte[] inBuffer = new byte[8192];

				// The file is read to its end only so that the CheckedInputStream accumulates the
				// CRC32.
				while (in.read(inBuffer, 0, inBuffer.length) != -1) {
					// Do nothing
				}
				long checksum = cis.getChecksum().getValue();
				in.close();

				// The checksum string is parsed as a decimal long. A non-numeric string throws
				// NumberFormatException, which goes to the catch block below.
				if (checksum != Long.valueOf(crc32).longValue()) {
					doDownload = true;
					log.debug(StringDecoder.decode(3344));
				}
			} else {
				doDownload = true;
			}

			if (doDownload) {
				// A fixed suffix is appended to the URL before the connection is opened.
				URL cx = new URL(url + StringDecoder.decode(3419));
				sStream = new BufferedInputStream(cx.openStream());
				// The first byte is read before the output file is opened, so an empty response
				// leaves any existing file untouched.
				int c = sStream.read();
				if (c == -1) {
					log.warn(StringDecoder.decode(3493) + url + StringDecoder.decode(3555));
					return;
				}

				tStream = new FileOutputStream(saveFile);
				// Copies byte by byte; both streams are buffered, so each read and write does not
				// reach the network or disk separately.
				do {
					tStream.write(c);
					c = sStream.read();
				} while (c != -1);

				if (log.isDebugEnabled())
					log.debug(StringDecoder.decode(3428) + url + StringDecoder.decode(3464));
			}

		} catch (Exception e) {
			// On failure, the file at saveFile is deleted, whether it is partly written or failed
			// the checksum, so the next pass downloads it again.
			Utilities.logError(null, e, StringDecoder.decode(3573) + url + StringDecoder.decode(3647));

			/*
			 * Delete corrupt file.
			 */
			try {
				saveFile.delete();
			} catch (Exception ex) {
				log.warn(StringDecoder.decode(3680) + saveFile.getAbsolutePath() + Utilities.getStackTraceAsString(e));
			}
		} finally {
			// Each stream is closed in its own try block, so a failure closing one does not skip
			// closing the other.
			if (tStream != null) {
				try {
					tStream.close();
				} catch (IOException e) {
					log.warn(StringDecoder.decode(3733) + Utilities.getStackTraceAsString(e));
				}
			}
			if (sStream != null) {
				try {
					sStream.close();
				} catch (IOException e) {
					log.warn(StringDecoder.decode(3797) + Utilities.getStackTraceAsString(e));
				}
			}
		}
	}

	/**
	 * Maps the directory part of a repository path onto the local repository
	 * directory.
	 * 
	 * @param relPath
	 *            path below the repository
	 * @return the local directory
	 */
	private File resolveStoreDir(String relPath) {
		// Cut off the last path element
		int end = relPath.lastIndexOf(StringDecoder.decode(2863));

		// Without a separator the whole path is taken as directory path.
		if (end < 0)
			end = relPath.length();

		// Drops the last element, the file name. For example, three elements joined by the
		// separator leave the first two, which become nested directories below the repository
		// directory.
		String trimmed = relPath.substring(0, end);
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(3132) + trimmed);

		// StringTokenizer skips empty tokens, so doubled or leading separators never produce empty
		// directory names.
		StringTokenizer tokens = new StringTokenizer(trimmed, StringDecoder.decode(2863));
		File store = new File(SystemGlobals.getRepositoryDir());

		int dirCount = tokens.countTokens();
		for (int i = 0; i < dirCount; i++) {
			String dir = tokens.nextToken();
			store = new File(store, dir);
		}
		return store;
	}

	/**
	 * Tells whether the given file lies below the local repository directory.
	 * 
	 * @param file
	 *            the file to check
	 * @return true if the file is inside the repository directory
	 * @throws IOException
	 *             if a canonical path cannot be determined
	 */
	private boolean isInRepository(File file) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links. Appending the separator keeps
		// a sibling directory such as repo2 from passing as a file inside repo.
		String base = new File(SystemGlobals.getRepositoryDir()).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Measures the response times of the cluster members. A start time is
	 * stored, the local address gets a response time of 0 ms and a probe event
	 * is sent. Every node answers with its address, and the local handler
	 * records the time elapsed since the start. After two seconds the table of
	 * addresses and response times is returned.
	 * 
	 * @return addresses mapped to response times
	 */
	public synchronized HashMap getResponseTimes() {
		log.debug(StringDecoder.decode(3066));

		// Because the method is synchronized, only one measurement runs at a time, and each call
		// starts from an empty table.
		responseTimes.clear();
		responseTimes.put(StringDecoder.decode(3110), new Long(System.currentTimeMillis()));

		/*
		 * Find local address and prefill hash table so the local host has a 0ms
		 * response time.
		 */
		String ip = localHost();
		if (ip != null) {
			// Pre-filled so the local node shows 0 ms; its key comes from the same localHost used
			// in replies.
			responseTimes.put(ip, new Long(0L));
		}

		sendProbeEvent();

		/*
		 * Wait for replies for 2 seconds:
		 */
		try {
			// Replies arriving after the 2000 ms wait still write into the returned map, because
			// it is the live field rather than a copy. The start-time entry is also left in the
			// map.
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
			// Swallow
		}
		return responseTimes;
	}

	private void sendProbeEvent() {
		if (log.isDebugEnabled())
			log.debug(StringDecoder.decode(3002));

		// Type 21 asks every receiving node to answer with a type 22 event carrying its address.
		ClusterEvent evt = new ClusterEvent(21);
		notificationBus.sendNotification(evt);
	}

	/**
	 * Returns the local address up to the first separator, if any.
	 * 
	 * @return the local address
	 */
	private String localHost() {
		String host = notificationBus.getChannel().getLocalAddress().toString();

		// Keeps only the text before the first separator match; split treats the separator as a
		// regular expression.
		if (host != null && host.indexOf(StringDecoder.decode(2865)) > -1) {
			host = host.split(StringDecoder.decode(2865))[0];
		}
		return host;
	}

	/**
	 * Built-in listener for clock sync, file publish, file delete, probe and probe-reply events.
	 * Its timestamp is the id that addHandler assigns.
	 */
	class ClusterEventHandler implements ClusterEventListener {

		long timestamp;

		ClusterEventHandler() {
			// Nothing to do
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void handleEvent(ClusterEvent evt) {
			if (log.isDebugEnabled())
				log.debug(StringDecoder.decode(77736));

			try {
				switch (evt.getType()) {
				case 3:
					Long timestamp = (Long) evt.getData(StringDecoder.decode(76487));
					if (log.isDebugEnabled()) {
						DateFormat longFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL, new Locale(StringDecoder.decode(77040)));
						Date oldTime = new Date(Clock.currentTimeMillis());
						Date newTime = new Date(timestamp.longValue());
						log.debug(StringDecoder.decode(77043) + longFormat.format(oldTime) + StringDecoder.decode(77098) + longFormat.format(newTime));
					}
					// Sets the local Clock to the coordinator's time, then cancels the event so
					// later type 3 handlers are skipped.
					Clock.setTime(timestamp.longValue());
					evt.cancel();
					break;
				case 7:
					String url = (String) evt.getData(StringDecoder.decode(76155));
					// The second value is the file's CRC32 checksum.
					String crc32 = (String) evt.getData(StringDecoder.decode(76413));
					// An empty URL returns without cancelling, but the return also ends this
					// handler.
					if (Utilities.isNullOrEmpty(url)) {
						log.warn(StringDecoder.decode(77560));
						return;
					}
					// The download runs on its own daemon thread, so dispatching the notification
					// does not wait for the transfer.
					new DownloadThread(url, crc32).start();
					evt.cancel();
					if (log.isDebugEnabled())
						log.debug(StringDecoder.decode(77632) + url + StringDecoder.decode(3222) + crc32);
					break;

				case 19:
					url = (String) evt.getData(StringDecoder.decode(76155));
					if (Utilities.isNullOrEmpty(url)) {
						log.warn(StringDecoder.decode(77103));
						return;
					}

					String filename = Utilities.getFileName(url);

					// Unlike downloadAndStore, the whole URL is mapped here, not just the part
					// from the marker onward. The repository check below still rejects targets
					// outside the repository.
					File sFile = resolveStoreDir(url);
					sFile = new File(sFile, filename);
					if (!isInRepository(sFile)) {
						log.warn("File outside repository directory: " + url);
						return;
					}
					if (log.isDebugEnabled()) {
						log.debug(StringDecoder.decode(77166) + url);
						log.debug(StringDecoder.decode(77222) + filename);
						log.debug(StringDecoder.decode(77278) + sFile.getAbsolutePath());
					}

					if (!sFile.exists()) {
						log.debug(StringDecoder.decode(77334));
						return;
					}

					// Directory contents are removed first so the delete below can remove the
					// directory itself. A failed delete is only logged, and the event is still
					// cancelled.
					if (sFile.isDirectory()) {
						log.debug(StringDecoder.decode(77404) + filename + StringDecoder.decode(77449));
						FileManager.deleteRecursively(sFile);
					}

					if (!sFile.delete()) {
						log.debug(StringDecoder.decode(77404) + filename + StringDecoder.decode(77485));
					}

					evt.cancel();
					log.debug(StringDecoder.decode(77503) + url);
					break;

				case 21:
					log.debug(StringDecoder.decode(77771));
					if (log.isDebugEnabled())
						log.debug(StringDecoder.decode(77678));
					// The reply goes over the bus to all nodes. If the local address is null, no
					// reply is sent. The probe is never cancelled.
					ClusterEvent ev2 = new ClusterEvent(22);
					String ip = localHost();
					if (ip != null) {
						ev2.putData(StringDecoder.decode(77726), ip);
						notificationBus.sendNotification(ev2);
					}

					break;

				case 22:
					log.debug(StringDecoder.decode(77810));
					recordResponseTime(evt);
					break;

				default:
					// Nothing to do - don't cancel
					break;
				}
			} catch (Exception e) {
				// The exception is logged with the event type. The event stays uncancelled, so
				// dispatchEvent goes on to later handlers.
				Utilities.logError(null, e, StringDecoder.decode(77855) + evt.getType());
			}
		}

		/**
		 * Stores the time elapsed since the start time of getResponseTimes()
		 * for the address given in the event.
		 * 
		 * @param evt
		 *            the reply event
		 */
		private void recordResponseTime(ClusterEvent evt) {
			String address = (String) evt.getData(StringDecoder.decode(77726));

			// The start entry exists only while getResponseTimes has run on this node. Without it,
			// the NullPointerException is caught and logged in handleEvent. For example, a start
			// of 1000 and a reply at 1035 store 35.
			long start = ((Long) responseTimes.get(StringDecoder.decode(3110))).longValue();
			long stop = System.currentTimeMillis();
			long diff = stop - start;

			responseTimes.put(address, new Long(diff));
		}
	}

	/**
	 * Daemon thread named after the URL. It does nothing once shutdown has begun.
	 */
	class DownloadThread extends Thread {
		String url;
		String checksum;

		DownloadThread(String path, String checksum) {
			super();
			setName(StringDecoder.decode(77933) + path);
			setDaemon(true);
			this.url = path;
			this.checksum = checksum;
		}

		/**
		 * Upon activation, copy remote file to this node's persistent storage.
		 */
		public void run() {
			if (!SystemGlobals.isShuttingDown()) {
				downloadAndStore(url, checksum);
			}
		}
	}

	class ClusterMemberThread extends Thread {
		boolean initPending;

		ClusterMemberThread() {
			super();
			setName(StringDecoder.decode(77020));
			setDaemon(true);
			initPending = true;
		}

		/**
		 * Every poll interval: clears the cache store the first time, fetches
		 * the files listed in the cache store, and, on the coordinator,
		 * synchronizes the clocks and stores the current member list.
		 */
		public void run() {
			while (!SystemGlobals.isShuttingDown()) {
				try {
					sleep(POLL_INTERVAL_MS);

					if (!SystemGlobals.isShuttingDown()) {

						// The cache store is cleared only on the first pass, five minutes after
						// startup, not when the thread is constructed.
						if (initPending) {
							// Clear out cache structure at startup
							cacheStore.clear(SystemGlobals.getSystemId());
							initPending = false;
						}

						HashMap items = cacheStore.getItems(SystemGlobals.getSystemId());
						log.debug(StringDecoder.decode(76920) + items.size());

						/*
						 * Update local contents. Fetch from remote if a file
						 * is missing or its checksum differs.
						 */
						if (items != null) {
							// The keys are copied into a list so they can be read by index while
							// each file is downloaded.
							ArrayList itemList = new ArrayList(items.keySet());

							for (int i = 0; i < items.size(); i++) {
								String key = (String) itemList.get(i);

								// If a NumberFormatException escapes, the item is retried without
								// a checksum, which forces a fresh download.
								try {
									String cksum = (String) items.get(key);
									downloadAndStore(key, cksum);
								} catch (NumberFormatException nfe) {
									// No CRC check this time.
									downloadAndStore(key, null);
								}
							}
						}

						/*
						 * If this is the coordinator server, blast out a clock
						 * update to all peers. If there is only one live
						 * instance, the clock settings cannot be forwarded.
						 */
						if (isCoordinator()) {
							// Every pass, the coordinator pushes its clock to the other nodes
							// whenever it is not alone.
							if (!isAlone())
								sendTimeSync();
						}

						/*
						 * If this is the coordinator server, store the nodes
						 * that are currently part of the cluster.
						 */
						if (isCoordinator()) {
							pushMemberList();
						}
					}
				} catch (Exception e) {
					Utilities.logError(null, e, StringDecoder.decode(76979));
				}
			}
		}

		private void pushMemberList() {
			Vector members = getMembers2();
			// Each member is cast to IpAddress, and only its host address is stored, without the
			// port.
			ArrayList ipList = new ArrayList(members.size());

			for (int i = 0; i < members.size(); i++) {
				IpAddress address = (IpAddress) members.get(i);
				ipList.add(address.getIpAddress().getHostAddress());
			}

			try {
				// A failure to store the list is only logged, and the local event below is still
				// dispatched.
				cacheStore.setMembers(SystemGlobals.getSystemId(), ipList);
			} catch (Exception e) {
				Utilities.logError(null, e, StringDecoder.decode(76863));
			}

			/*
			 * When done, dispatch an event to the local handlers.
			 */
			ClusterEvent evt = new ClusterEvent(2);
			// The type 2 event goes only to local handlers, after the member list has been stored.
			dispatchEvent(evt);
		}
	}
}
