/*
 * Keeps the server instances of a cluster in step over a JGroups NotificationBus. The public
 * broadcast methods wrap values in typed ClusterEvents and send them to all members. Incoming
 * notifications arrive in handleNotification and are passed to listeners registered per event type
 * in the shared static listenerLists; the inner ClusterEventHandler handles clock sync, file
 * download and delete, member ID requests, response times and quota updates. A daemon
 * ClusterMemberThread wakes every five minutes to fetch the files recorded for this host in the
 * KeyValueStore, to resync clocks and to report the member list. The constructor must finish
 * creating the listener lists and channel before any broadcast or registration works.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.QuotaValueUpdatedEvent;
import com.bridalix.survey.event.events.RecipientEvent;
import com.bridalix.survey.event.events.UserAccountEvent;
import com.bridalix.survey.util.SystemClock;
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
import errors.SurveyException;
import app.survey.store.KeyValueStore;

public class ClusterManager implements NotificationBus.Consumer, IEventListener {

    private static final String RESPONSE_TIME_KEY =  "responseTestStartTime";
    /**
     * Holds the per-host file map and member list that downloadFile, ClusterMemberThread and
     * reportMembers read and write; loadValue reads single values from it.
     */
    KeyValueStore store;

    protected static Logger log = Logger.getLogger(Localizer.MessageCatalog.getMessage(3364));
    /**
     * Sleep time of ClusterMemberThread between passes; a clock sync every sixth pass therefore
     * comes about every 30 minutes.
     */
    private static final int CHECK_INTERVAL_MILLIS = 300000; // 5 minutes

    /**
     * Set by initChannel and cleared again if the channel cannot be started, so a failed start
     * lets a later getInstance call try again.
     */
    private static ClusterManager instance = null;
    /**
     * Static, so at most one member thread is started however often the constructor runs.
     */
    private static ClusterMemberThread memberThread = null;
    /**
     * One ArrayList of ClusterListeners per event type, indexed by the type number 0 to 26; the
     * slots are only created in the constructor, so registerListener cannot be used before the
     * singleton exists.
     */
    private static ArrayList listenerLists = new ArrayList(27);

    private static ClusterEventHandler eventHandler;

    private NotificationBus bus = null;

    private static String channelConfig;

    /**
     * Filled by collectResponseTimes with a start-time entry and by updateResponseTime with one
     * elapsed-milliseconds entry per replying node.
     */
    private HashMap responseTimes = new HashMap();

    /**
     * JGroups protocol stack string that initChannel uses when the configured channel property is
     * missing or blank.
     */
    private String defaultChannelConfig =
            "UDP(mcast_addr=228.8.8.6;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):"
            + "PING(timeout=2000;num_initial_members=3):"
            + "MERGE2(min_interval=5000;max_interval=10000):"
            + "pbcast.FD(timeout=20000):"
            + "VERIFY_SUSPECT(timeout=1500):"
            + "pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):"
            + "UNICAST(timeout=5000):"
            + "pbcast.STABLE(desired_avg_gossip=5000):"
            + "FRAG(frag_size=4096;down_thread=false;up_thread=false):"
            + "pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=true;print_local_addr=true):"
            + "pbcast.STATE_TRANSFER";

    /**
     * The guard makes a second construction fail even if called from inside the class; the normal
     * path is getInstance.
     */
    private ClusterManager() {
        if (instance != null) {
            throw new IllegalStateException(Localizer.MessageCatalog.getMessage(83811));
        }
        log.info(Localizer.MessageCatalog.getMessage(83859) + Version.printVersion());
        store = new KeyValueStore();
        // Creates exactly 27 slots, one per event type used by ClusterEvent, before anything calls
        // registerListener, which indexes into them.
        for(int i = 0 ; i < 27 ; i++) {
            listenerLists.add(i, new ArrayList());
        }

        // The handler gets its version on the first registerListener call only, because later
        // calls see a non-zero version; all six registrations therefore share one version for
        // unregisterListener.
        eventHandler = new ClusterEventHandler();
        registerListener(eventHandler, 7);
        registerListener(eventHandler, 19);
        registerListener(eventHandler, 3);
        registerListener(eventHandler, 21);
        registerListener(eventHandler, 22);
        registerListener(eventHandler, 24);

        // The handler is registered before the channel starts, so notifications that arrive as
        // soon as the bus runs already have a listener.
        initChannel();

        if (memberThread == null) {
            memberThread = new ClusterMemberThread();
            memberThread.start();
            SystemGlobals.addIndefiniteThread(memberThread);
        }
        // Subscribes this manager on the local event bus with three argument pairs; the events
        // that arrive this way are turned into cluster broadcasts in handleEvent.
        EventBusManager manager = EventBusManager.instance();
        manager.addListener(this, 0,
        13);
        manager.addListener(this, 4,
        25);
        manager.addListener(this, 4,
        26);

    }

    /**
     * Returns null whenever enterprise features are off, so every caller must check for null
     * before broadcasting. The first call builds the instance; if channel setup fails the
     * constructor throws IllegalStateException and the next call tries again.
     */
    public static ClusterManager getInstance() {
        if (!SystemGlobals.hasEnterpriseFeatures())
            return null;
        if (instance == null) {
            instance = new ClusterManager();
        }
        return instance;
    }

    /**
     * Sends event type 4 with the group key and the User object as payload; the User travels
     * inside the Serializable ClusterEvent, so it must serialize for the bus to send it.
     */
    public void broadcastPutEntry(String groupKey, User user) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83752)
                      + groupKey +
                      Localizer.MessageCatalog.getMessage(83803)
                      + user);
        }
        ClusterEvent evt = new ClusterEvent(4);
        evt.putData(Localizer.MessageCatalog.getMessage(1200), groupKey);
        evt.putData(Localizer.MessageCatalog.getMessage(80283), user);
        bus.sendNotification(evt);
    }

    /**
     * Sends event type 5 carrying only the group key.
     */
    public void broadcastRemoveEntry(String groupKey) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83697)
                      + groupKey);
        }
        ClusterEvent evt = new ClusterEvent(5);
        evt.putData(Localizer.MessageCatalog.getMessage(1200), groupKey);
        bus.sendNotification(evt);
    }

    /**
     * All three values are sent as Strings built with +"", so a receiver has to parse them back,
     * e.g. statusVersion 7 arrives as "7".
     */
    public void broadcastFlags(boolean isReset, long startDate, int statusVersion) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83619)
                      + isReset);
        }
        ClusterEvent evt = new ClusterEvent(14);
        evt.putData(Localizer.MessageCatalog.getMessage(83687), isReset+"");
        evt.putData(Localizer.MessageCatalog.getMessage(-19378), startDate+"");
        evt.putData(Localizer.MessageCatalog.getMessage(83692), statusVersion+"");
        bus.sendNotification(evt);
    }

    /**
     * Sends event type 15; the timestamp is carried as a String, unlike the Long used by
     * broadcastClockSync.
     */
    public void broadcastTimeStamp(long timeStamp) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83545)
                      + timeStamp);
        }
        ClusterEvent evt = new ClusterEvent(15);
        evt.putData(Localizer.MessageCatalog.getMessage(-19378), timeStamp+"");
        bus.sendNotification(evt);
    }

    /**
     * Sends event type 25 with the id as a String; handleEvent calls it with recipient and account
     * ids as well as project ids.
     */
    public void broadcastSyncTime(long passedProjectId) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83474)
                      + passedProjectId);
        }
        ClusterEvent evt = new ClusterEvent(25);
        evt.putData(Localizer.MessageCatalog.getMessage(-19378), passedProjectId+"");
        bus.sendNotification(evt);
    }

    /**
     * Sends event type 6 carrying the User object alone.
     */
    public void broadcastObject(User user) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83417)
                      + user);
        }
        ClusterEvent evt = new ClusterEvent(6);
        evt.putData(Localizer.MessageCatalog.getMessage(80283), user);
        bus.sendNotification(evt);
    }

    /**
     * SystemClock is reset first so the sent time is this node's own current time; receivers pass
     * it to SystemClock.setOffset in handleSyncTime. The value is boxed as a Long because
     * handleSyncTime casts the payload to Long.
     */
    public void broadcastClockSync() {
        SystemClock.reset();
        Long time = new Long(SystemClock.getCurrentTime());
        if (log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83347)
                       + new Date(time.longValue()).toString());
        }
        ClusterEvent evt = new ClusterEvent(3);
        evt.putData(Localizer.MessageCatalog.getMessage(83412), time);
        bus.sendNotification(evt);
    }

    /**
     * Records a file and its check value for this host and tells all members to fetch it. The name
     * is rewritten by two regex replacements that fetchFile undoes in reverse order, then prefixed
     * with the host key; that combined name is both the store key and the payload. A store failure
     * is only logged, so the broadcast still goes out.
     */
    public void downloadFile(String fileName, String checkValue) {
        String appRootDirectory = SystemGlobals.getHostKey();
        // Without a host key there is no place in the store to record the file, so nothing is
        // stored or sent.
        if (appRootDirectory == null || appRootDirectory.trim().equals("")) {
            log.warn(Localizer.MessageCatalog.getMessage(83098));
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83195) + fileName);
        }
        String key = fileName
                    .replaceAll(Localizer.MessageCatalog.getMessage(2851), Localizer.MessageCatalog.getMessage(3684))
                    .replaceAll(Localizer.MessageCatalog.getMessage(3692), Localizer.MessageCatalog.getMessage(3688));
        String fileNameWithKey = SystemGlobals.getHostKey() + Localizer.MessageCatalog.getMessage(3199) + key;
        try {
            store.saveValue(fileNameWithKey, checkValue);
        } catch (SurveyException oi) {
            Utilities.logError(null, oi, Localizer.MessageCatalog.getMessage(83264));
        }
        // Type 7 is handled by ClusterEventHandler.handleDownload on each member, which starts a
        // DownloadThread running fetchFile.
        ClusterEvent evt = new ClusterEvent(7);
        evt.putData(Localizer.MessageCatalog.getMessage(83090), fileNameWithKey);
        evt.putData(Localizer.MessageCatalog.getMessage(83338), checkValue);
        bus.sendNotification(evt);
    }

    /**
     * Members resolve the path under their system home in handleDelete and delete the file or
     * directory there.
     */
    public void broadcastDeleteFile(String pathAndFile) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(83023)
                      + pathAndFile);
        }
        ClusterEvent evt = new ClusterEvent(19);
        evt.putData(Localizer.MessageCatalog.getMessage(83090), pathAndFile);
        bus.sendNotification(evt);
    }

    public void broadcastReset() {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82971));
        }
        // Sends event type 0 with no payload.
        ClusterEvent evt = new ClusterEvent(0);
        bus.sendNotification(evt);
    }

    public void broadcastRefresh() {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82914));
        }
        // Sends event type 26 with no payload; this manager also listens on the local bus with 26
        // as an argument.
        ClusterEvent evt = new ClusterEvent(26);
        bus.sendNotification(evt);
    }

    public void broadcastSessionReset(long resetSessionsExperationTime) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82858));
        }
        // The expiry time is sent as a String under a single key.
        ClusterEvent evt = new ClusterEvent(20);
        evt.putData(Localizer.MessageCatalog.getMessage(82906), resetSessionsExperationTime+"");
        bus.sendNotification(evt);
    }

    public void broadcastRetire(long projectId) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82806));
        }
        // Sends event type 18 with the project id as a String.
        ClusterEvent evt = new ClusterEvent(18);
        evt.putData(Localizer.MessageCatalog.getMessage(-19378), projectId+"");
        bus.sendNotification(evt);
    }

    public void broadcastStart(long projectId) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82752) + projectId);
        }
        // Unlike broadcastRetire, the project id is boxed as a Long, so receivers of type 1 must
        // cast to Long.
        ClusterEvent evt = new ClusterEvent(1);
        evt.putData(Localizer.MessageCatalog.getMessage(74630), new Long(projectId));
        bus.sendNotification(evt);
    }

    public void broadcastResponseTime(long projectId, String address) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82665) + projectId + Localizer.MessageCatalog.getMessage(82731) 
                + address);
        }
        // Sends event type 10 with the project id as a Long and the address as a String.
        ClusterEvent evt = new ClusterEvent(10);
        evt.putData(Localizer.MessageCatalog.getMessage(82658), new Long(projectId));
        evt.putData(Localizer.MessageCatalog.getMessage(82743), address);
        bus.sendNotification(evt);        
    }

    public void broadcastResponseTimeRemove(long projectId) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82587) + projectId);
        }
        // Sends event type 11 with only the project id.
        ClusterEvent evt = new ClusterEvent(11);
        evt.putData(Localizer.MessageCatalog.getMessage(82658), new Long(projectId));
        bus.sendNotification(evt);  
        
    }

    public void broadcastNamedLong(String name, long longToStore) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82517) + name + Localizer.MessageCatalog.getMessage(82478) + longToStore);
        }        
        // Both named-long methods send event type 16 with the same keys, so receivers cannot tell
        // them apart.
        ClusterEvent evt = new ClusterEvent(16);
        evt.putData(Localizer.MessageCatalog.getMessage(82496), name);
        evt.putData(Localizer.MessageCatalog.getMessage(82506), new Long(longToStore));
        bus.sendNotification(evt);          
    }

    public void broadcastNamedLongCopy(String name, long longToSave) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82408) + name + Localizer.MessageCatalog.getMessage(82478) + longToSave);
        }        
        ClusterEvent evt = new ClusterEvent(16);
        evt.putData(Localizer.MessageCatalog.getMessage(82496), name);
        evt.putData(Localizer.MessageCatalog.getMessage(82506), new Long(longToSave));
        bus.sendNotification(evt);          
    }
    
    /**
     * Payload types must match the casts in handleQuotaUpdate: two Longs and an Integer, e.g.
     * survey 5, quota 9, change -1 arrive as Long 5, Long 9 and Integer -1.
     */
    public void broadcastQuotaUpdate(long surveyId, long quotaId, int changeValue) {
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(82289) + surveyId + Localizer.MessageCatalog.getMessage(82355)
                  + quotaId + Localizer.MessageCatalog.getMessage(82365) + changeValue );
        }
        ClusterEvent evt = new ClusterEvent(24);
        evt.putData(Localizer.MessageCatalog.getMessage(-19378), new Long(surveyId));
        evt.putData(Localizer.MessageCatalog.getMessage(82383), new Long(quotaId));
        evt.putData(Localizer.MessageCatalog.getMessage(82391), new Integer(changeValue));
        bus.sendNotification(evt);          
    }
    /**
     * Any store failure is logged at debug level and reported as a null result, so null means
     * either missing or unreadable.
     */
    public String loadValue(String id) {
        String result = null;
        try {
            result = store.loadValue(id);
        } catch(Exception e) {
            log.debug(Localizer.MessageCatalog.getMessage(5106) + id + Localizer.MessageCatalog.getMessage(5180) + Utilities.getStackTraceAsString(e));
        }

        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(5183) + result);
        }
        return result;
    }

    /**
     * After bus is set to null every broadcast, isCoordinator and getMembers2 call throws
     * NullPointerException, so nothing may use the manager after shutdown.
     */
    public void shutdown() {
        if(log.isInfoEnabled())
            log.info(Localizer.MessageCatalog.getMessage(5042));
        bus.stop();
        bus = null;
        if (log.isInfoEnabled()) log.info(Localizer.MessageCatalog.getMessage(5073));
    }

    /**
     * Same steps as shutdown, but synchronized on the manager, so it waits for
     * collectResponseTimes to finish.
     */
    public synchronized void shutdownSync() {
        if(log.isInfoEnabled())
            log.info(Localizer.MessageCatalog.getMessage(5042));
        bus.stop();
        bus = null;
        if (log.isInfoEnabled()) log.info(Localizer.MessageCatalog.getMessage(5073));
    }

    /**
     * Delegates to the NotificationBus, which reports whether this member is currently the group
     * coordinator.
     */
    public boolean isCoordinator() {
        return bus.isCoordinator();
    }

    /**
     * Returns the current view's member addresses, or an empty Vector while the channel has no
     * view yet, so callers never get null from here.
     */
    public Vector getMembers2() {
        if (bus.getChannel().getView() != null) {
            return bus.getChannel().getView().getMembers();
        } else {
            return new Vector();
        }
    }

    /**
     * Listeners are kept in registration order and dispatchEvent calls them in that order; a
     * listener added twice for a type is called twice.
     */
    public void registerListener(ClusterListener cl, int eventType) {
        if(cl.getVersion() == 0) cl.setVersion(nextTimestamp());
        ((ArrayList) listenerLists.get(eventType)).add(cl);
    }

    /**
     * Matches by version rather than identity and removes only the first match, so listeners that
     * share a version can be removed in place of one another.
     */
    public void unregisterListener(ClusterListener cl, int eventType) {
        ArrayList lst = (ArrayList) listenerLists.get(eventType);
        for(int i = 0 ; i < lst.size() ; i++) {
            if(((ClusterListener) lst.get(i)).getVersion() == cl.getVersion()) {
                lst.remove(i);
                return;
            }
        }
    }

    /**
     * Always returns null, so this member offers no cache state through the bus.
     */
    public Serializable getCache() {
        return null;
    }

    /**
     * Called by the NotificationBus for every received notification; the cast assumes every sender
     * on the group sends ClusterEvents, and a ClassCastException would escape to the bus thread.
     */
    public void handleNotification(Serializable obj) {
        log.debug(Localizer.MessageCatalog.getMessage(5003) + obj);
        dispatchEvent((ClusterEvent) obj);
    }


    /**
     * Only the coordinator of a group with at least two members acts; every other member returns
     * at once.
     */
    public void memberJoined(Address address) {
        boolean isCoord = isCoordinator();
        log.info(Localizer.MessageCatalog.getMessage(4811) + address);
        log.info(Localizer.MessageCatalog.getMessage(4637)+ isCoord);
        if (!isCoord || isAlone() || isAlone()) {
            return;
        }
        // We are the senior member, we need to bring the
        // new member up to speed.
        log.info(Localizer.MessageCatalog.getMessage(4845));

        // Stage 1: Obtain the state to transfer
        ClusterEvent evt = new ClusterEvent(9);
        // Dispatched locally only: listeners for type 9 are expected to place the state into the
        // event under the archive key, which is read back right after.
        dispatchEvent(evt);
        Serializable archive = (Serializable) evt.getData(Localizer.MessageCatalog.getMessage(4915));

        log.debug(Localizer.MessageCatalog.getMessage(4921)+ archive);
        // If no listener supplied an archive, the type 8 broadcast is skipped but the type 23
        // dispatch and clock sync still run.
        if (archive != null) {
            ClusterEvent evt2 = new ClusterEvent(8);
            evt2.putData(Localizer.MessageCatalog.getMessage(4915), archive);
            bus.sendNotification(evt2); // broadcast
        }

        log.debug(Localizer.MessageCatalog.getMessage(4949));

        ClusterEvent evt3 = new ClusterEvent(23);
        evt3.putData(Localizer.MessageCatalog.getMessage(4990), address);
        // Local listeners for type 23 receive the joining member's Address.
        dispatchEvent(evt3);

        // Lastly, clock synchronization
        broadcastClockSync();
    }

    /**
     * Sends the whole map as event type 12, so every key and value must be Serializable.
     */
    public void broadcastMap(HashMap m) {
        if (log.isDebugEnabled())
            log.debug(Localizer.MessageCatalog.getMessage(4720));
        ClusterEvent evtM = new ClusterEvent(12);
        evtM.putData(Localizer.MessageCatalog.getMessage(4799), m);
        bus.sendNotification(evtM); // broadcast
    }

    /**
     * Only a coordinator that still has company resyncs the clock; a member left alone does
     * nothing beyond logging.
     */
    public void memberLeft(Address address) {
        log.info(Localizer.MessageCatalog.getMessage(4688) + address);
        boolean isCoord = isCoordinator();
        log.info(Localizer.MessageCatalog.getMessage(4637)+ isCoord);
        if (!isCoord || isAlone())
            return;
        // We are still the coordinator of a cluster, resync time
        broadcastClockSync();
    }

    /**
     * Sends an event built by a caller as is; unlike dispatchEvent it does not call local
     * listeners directly.
     */
    protected void sendEvent(ClusterEvent event) {
        bus.sendNotification(event);
    }

    /**
     * Joins the notification bus, using the configured channel properties
     * or the default ones.
     */
    private void initChannel() {
        // Assigned before the bus starts and reset to null in the catch block, so a failed start
        // leaves no half-built singleton behind.
        instance = this;
        try {
            channelConfig = SystemGlobals.getProperty(Localizer.MessageCatalog.getMessage(
                    4443));
            // A blank property counts as missing, so whitespace-only settings fall back to the
            // default stack.
            if (channelConfig == null || channelConfig.trim().equals("")) {
                log.info(Localizer.MessageCatalog.getMessage(4467));
                channelConfig = defaultChannelConfig;
            }
            log.info(Localizer.MessageCatalog.getMessage(4580));

            bus = new NotificationBus(Localizer.MessageCatalog.getMessage(4626), channelConfig);
            bus.start();
            // The two channel options are set right after start and before the consumer is
            // attached.
            bus.getChannel().setOpt(3, Boolean.FALSE);
            bus.getChannel().setOpt(5, Boolean.TRUE);
            // From here on received notifications reach handleNotification.
            bus.setConsumer(this);
            log.info(Localizer.MessageCatalog.getMessage(4637) + isCoordinator());
        } catch (Throwable t) {
            // Any Throwable, including Errors from the JGroups stack, is logged and rethrown as
            // IllegalStateException, which makes the constructor and getInstance fail.
            Utilities.logError(null, t, Localizer.MessageCatalog.getMessage(4660));
            instance = null;
            throw new IllegalStateException(Localizer.MessageCatalog.getMessage(4660), t);
        }
    }

    /**
     * True for an empty member list or a single member, e.g. a view of one member yields true;
     * callers use it to skip syncing when there is nobody to sync.
     */
    private boolean isAlone() {
        Vector members = getMembers2();
        if (members == null || members.size() < 2)
            return true;
        return false;
    }

    /**
     * Calls only local listeners; the event type doubles as the listenerLists index, so a type
     * outside 0 to 26 throws IndexOutOfBoundsException.
     */
    private void dispatchEvent(ClusterEvent event) {
        if (log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(4319)
                           + event.getType());
        }
        ArrayList lst = (ArrayList) listenerLists.get(event.getType());
        if (log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(4379)
                           + lst.size());
        }
        // Stops as soon as a listener cancels the event, so listeners registered after
        // ClusterEventHandler never see the types it cancels (3, 7, 19, 24).
        for (int i = 0; i < lst.size(); i++) {
            ((ClusterListener) lst.get(i)).onEvent(event);
            if (event.isCancelled()) return;
        }
    }

    /**
     * Synchronized and sleeping one millisecond so calls made one after another get increasing,
     * normally distinct times, which unregisterListener relies on to tell listeners apart.
     */
    private synchronized long nextTimestamp() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        return System.currentTimeMillis();
    }

    /**
     * Brings one file up to date from the URL it was announced under. The local name is the last
     * path part with downloadFile's two replacements reversed; the directory comes from the text
     * after a marker in the URL. The file is only fetched when missing, when no check value is
     * given, or when its CRC32 differs from the check value; any failure deletes the target file.
     */
    private void fetchFile(String file, String checkValue) {
        log.debug(Localizer.MessageCatalog.getMessage(3624) + file
                  + Localizer.MessageCatalog.getMessage(3668) + checkValue);

        String fileName = null;

        int len = file.indexOf(Localizer.MessageCatalog.getMessage(3336));

        File f = null;
        OutputStream os = null;
        BufferedInputStream bis = null;

       String key = Utilities.getFileName(file)
                             .replaceAll(Localizer.MessageCatalog.getMessage(3684), Localizer.MessageCatalog.getMessage(2851))
                             .replaceAll(Localizer.MessageCatalog.getMessage(3688), Localizer.MessageCatalog.getMessage(3692));
        // Without the marker there is no relative path to place the file under, so the URL is
        // skipped with a warning.
        if (len < 0) {
            log.warn(Localizer.MessageCatalog.getMessage(3694) + file);
            return;
        } else {
            fileName = file.substring(len);
        }

        try {
            File dir = resolvePath(fileName);
            f = new File(dir, key);
            // Refuses any target whose canonical path falls outside the system home, which path
            // segments such as ".." in the URL could otherwise reach.
            if (!isInsideLocalRoot(f)) {
                log.warn(Localizer.MessageCatalog.getMessage(3694) + file);
                return;
            }
            if(!dir.exists()) dir.mkdirs();

            boolean needUpdate = false;
            if (!f.exists()) {
                needUpdate = true;
            } else if (checkValue != null) {
                FileInputStream fis = new FileInputStream(f);
                CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
                BufferedInputStream bis2 = new BufferedInputStream(cis);

                // The loop only drains the stream so the checksum covers every byte; the data
                // itself is discarded.
                byte[] buf = new byte[8192];
                while ((bis2.read(buf, 0, buf.length)) != -1);
                bis2.close();
                if (cis.getChecksum().getValue() != new Long(checkValue).longValue()) {
                    needUpdate = true;
                    log.debug(Localizer.MessageCatalog.getMessage(3800));
                }

            } else {
                needUpdate = true;
            }
            
            if (needUpdate) {
                // The download URL is the announced name plus a fixed suffix string.
                URL url = new URL(file + Localizer.MessageCatalog.getMessage(3875));
                bis = new BufferedInputStream(url.openStream());
                // The first byte is read before the output file is opened, so an empty response
                // leaves any existing local file untouched and only logs a warning.
                int i = bis.read();
                if(i != -1) {
                    os = new FileOutputStream(f);
                    // Copies one byte at a time through the buffered stream; the output stream
                    // itself is unbuffered.
                    do {
                        os.write(i);
                        i = bis.read();
                    } while (i != -1);
                    if (log.isDebugEnabled())
                        log.debug(Localizer.MessageCatalog.getMessage(3884)
                                   + file + Localizer.MessageCatalog.getMessage(3920));
                } else {
                    log.warn(Localizer.MessageCatalog.getMessage(3949)
                              + file + Localizer.MessageCatalog.getMessage(4011));
                }
            }

        } catch (Exception e) {
            Utilities.logError(null, e, Localizer.MessageCatalog.getMessage(4159)
                           + file + Localizer.MessageCatalog.getMessage(4233));

            try {
                // Deletes the target so a partial or failed download cannot be taken as valid on
                // the next pass; this also runs when the exception came from the checksum step.
                f.delete(); // get rid of a possibly incomplete file
            } catch (Exception ex) {
                log.warn(Localizer.MessageCatalog.getMessage(4266)
                         + f.getAbsolutePath() + Utilities.getStackTraceAsString(e));
            }
        } finally {
            // Both streams are closed in finally whatever happened above, each in its own try so
            // one close failure does not skip the other.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                    log.warn(Localizer.MessageCatalog.getMessage(4029)
                         + Utilities.getStackTraceAsString(ioe));
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ioe) {
                    log.warn(Localizer.MessageCatalog.getMessage(4093)
                        + Utilities.getStackTraceAsString(ioe));
                }
            }
        }
    }

    /**
     * Builds a directory under the system home from every separator-delimited segment before the
     * last separator; e.g. segments A, B, C give systemHome/A/B. Text without a separator is used
     * whole, and empty segments are dropped by StringTokenizer.
     */
    private File resolvePath(String f) {
        int last = f.lastIndexOf(Localizer.MessageCatalog.getMessage(3199));
        if(last < 0) {
            last = f.length();
        }
        String fClean = f.substring(0, last);
        if(log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(3578)
                      + fClean);
        }
        StringTokenizer path = new StringTokenizer(fClean, Localizer.MessageCatalog.getMessage(
                3199));
        File dir = new File(SystemGlobals.getSystemHome());
        int n = path.countTokens();
        for(int i = 0 ; i < n ; i++) {
            String curP = path.nextToken();
            dir = new File(dir, curP);
        }
        return dir;
    }

    /**
     * Compares canonical paths and appends a separator to the base first, so for a base of
     * /srv/app a path in /srv/app2 is rejected; if canonicalization fails the answer is false.
     */
    private boolean isInsideLocalRoot(File f) {
        try {
            String base = new File(SystemGlobals.getSystemHome()).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The manager's own listener for event types 3, 7, 19, 21, 22 and 24; it shares the outer
     * class's bus, store and responseTimes map.
     */
    class ClusterEventHandler implements ClusterListener {
        /**
         * Version used by unregisterListener; set once from nextTimestamp on first registration.
         */
        long timestamp;

        /**
         * Routes by event type; other types are ignored. Every exception is logged with the event
         * type and swallowed, so dispatchEvent goes on to the next listener unless the handler had
         * already cancelled the event.
         */
        @Override
        public void setVersion(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public long getVersion() {
            return timestamp;
        }

        @Override
        public void onEvent(ClusterEvent event) {
            if (log.isDebugEnabled())
                log.debug(Localizer.MessageCatalog.getMessage(84824));
            try {
                switch (event.getType()) {
                    case 3 :
                        handleSyncTime(event);
                        break;
                    case 7:
                        handleDownload(event);
                        break;
                    case 19:
                        handleDelete(event);
                        break;
                    case 21:
                        log.debug(Localizer.MessageCatalog.getMessage(84859));
                        handleIdRequest(event);
                        break;
                    case 22:
                        log.debug(Localizer.MessageCatalog.getMessage(84898));
                        updateResponseTime(event);
                        break;
                    case 24:
                        log.debug(Localizer.MessageCatalog.getMessage(84943));
                        handleQuotaUpdate(event);
                        break;
                }
            } catch (Exception e) {
                Utilities.logError(null, e, Localizer.MessageCatalog.getMessage(84982)
                    + event.getType());
            }
        }

        /**
         * Elapsed time is measured from the start entry put in by collectResponseTimes, e.g. start
         * 1000 and reply at 1150 store 150 for that node. A reply with no prior
         * collectResponseTimes call finds no start entry and throws NullPointerException, which
         * onEvent logs.
         */
        private void updateResponseTime(ClusterEvent event) {
            String node = (String) event.getData(Localizer.MessageCatalog.getMessage(84814));
            long startTime = ((Long) responseTimes.get(Localizer.MessageCatalog.getMessage(3519))).longValue();
            long responseTime = System.currentTimeMillis() - startTime;
            responseTimes.put(node, new Long(responseTime));
        }

        /**
         * Answers a type 21 request with a type 22 carrying this member's address; the event is
         * not cancelled, so other type 21 listeners still run.
         */
        private void handleIdRequest(ClusterEvent event) {
            if (log.isDebugEnabled()) {
                log.debug(Localizer.MessageCatalog.getMessage(84766));
            }
            
            ClusterEvent node = new ClusterEvent(22);
            String localAddress = localAddress();
            
            if (localAddress != null) {
                node.putData(Localizer.MessageCatalog.getMessage(84814), localAddress);
                bus.sendNotification(node);
            }
        }

        /**
         * The transfer runs on its own daemon thread so the bus thread returns at once; the event
         * is cancelled after the thread starts, keeping later type 7 listeners from seeing it.
         */
        private void handleDownload(ClusterEvent event) {
            String fileName = (String) event.getData(Localizer.MessageCatalog.getMessage(83090));
            String checkValue = (String) event.getData(Localizer.MessageCatalog.getMessage(83338));
            if (Utilities.isNullOrEmpty(fileName)) {
                log.warn(Localizer.MessageCatalog.getMessage(84648));
                return;
            }
            DownloadThread dt = new DownloadThread(fileName, checkValue);
            dt.start();
            event.cancel();
            log.debug(Localizer.MessageCatalog.getMessage(84720) + fileName
                      + Localizer.MessageCatalog.getMessage(3668) + checkValue);
        }

        /**
         * Deletes the named file or directory under the local system home. Directory contents go
         * first via FileManager.deleteRecursively because File.delete only removes empty
         * directories; a failed delete is only logged at debug level and the event is cancelled
         * either way.
         */
        private void handleDelete(ClusterEvent event) {
            String file = (String) event.getData(Localizer.MessageCatalog.getMessage(83090));
            if(Utilities.isNullOrEmpty(file)) {
                log.warn(Localizer.MessageCatalog.getMessage(84191));
                return;
            }
            String key = Utilities.getFileName(file);
            File f = new File(resolvePath(file), key);
            if(log.isDebugEnabled()) {
                log.debug(Localizer.MessageCatalog.getMessage(84254) + file);
                log.debug(Localizer.MessageCatalog.getMessage(84310) + key);
                log.debug(Localizer.MessageCatalog.getMessage(84366) + f.getAbsolutePath());
            }
            // The same confinement check as in fetchFile keeps deletes inside the system home.
            if(!isInsideLocalRoot(f)) {
                log.warn(Localizer.MessageCatalog.getMessage(3694) + file);
                return;
            }
            // A missing target returns before cancel, so later listeners for type 19 still get the
            // event.
            if(!f.exists()) {
                log.debug(Localizer.MessageCatalog.getMessage(84422));
                return;
            }
            if(f.isDirectory()) {
                // clean content
                log.debug(Localizer.MessageCatalog.getMessage(84492) + key
                          + Localizer.MessageCatalog.getMessage(84537));
                FileManager.deleteRecursively(f);
            }

            // now delete file/clean directory
            boolean deleted = f.delete();

            if(!deleted) {
                log.debug(Localizer.MessageCatalog.getMessage(84492) + key
                          + Localizer.MessageCatalog.getMessage(84573));
            }
            event.cancel();
            log.debug(Localizer.MessageCatalog.getMessage(84591) + file);
        }

        /**
         * The payload must be a Long, as broadcastClockSync sends it; the local and received times
         * are formatted only when debug logging is on.
         */
        private void handleSyncTime(ClusterEvent event) {
            Long time = (Long) event.getData(Localizer.MessageCatalog.getMessage(83412));
            if (log.isDebugEnabled()) {
                DateFormat df =
                        DateFormat
                        .getDateTimeInstance(DateFormat.SHORT,
                                             DateFormat.FULL,
                                             new Locale(Localizer.MessageCatalog.getMessage(84128)));
                Date now = new Date(SystemClock.getCurrentTime());
                Date then = new Date(time.longValue());
                log.debug(Localizer.MessageCatalog.getMessage(84131)
                       + df.format(now)
                       + Localizer.MessageCatalog.getMessage(84186) + df.format(then));
            }
            // Passes the coordinator's time to SystemClock.setOffset, then cancels so no later
            // listener sees the sync.
            SystemClock.setOffset(time.longValue());
            event.cancel();
        }

        /**
         * Turns a remote quota change into a local QuotaValueUpdatedEvent. Marking it non-local
         * makes handleEvent skip it, so a change received from the cluster is not broadcast back
         * out in a loop. The casts rely on broadcastQuotaUpdate sending Long, Long and Integer.
         */
        private void handleQuotaUpdate(ClusterEvent event) {
         Long projectId = (Long) event.getData(Localizer.MessageCatalog.getMessage(-19378));
         Long quotaId = (Long) event.getData(Localizer.MessageCatalog.getMessage(82383));
         Integer changeValue =(Integer) event.getData(Localizer.MessageCatalog.getMessage(82391));
                     
            if (log.isDebugEnabled()) {
             log.debug(Localizer.MessageCatalog.getMessage(84054) + projectId
             +  Localizer.MessageCatalog.getMessage(84100) +  quotaId
             +  Localizer.MessageCatalog.getMessage(84112) +  changeValue);
            }
         QuotaValueUpdatedEvent eventEx = new QuotaValueUpdatedEvent(null);
         eventEx.setSurveyId(projectId.longValue());
         eventEx.setQuotaId(quotaId.longValue());
         eventEx.setChangeValue(changeValue.intValue());
         eventEx.setLocal(false);
         EventBusManager eventManager = EventBusManager.instance();
         eventManager.send(eventEx, 0,
             13, projectId.longValue());
            event.cancel();
        }
    }
    
    /**
     * Periodic maintenance loop for this member; it exits only when SystemGlobals reports that all
     * threads are stopped.
     */
    class ClusterMemberThread extends Thread {
        /**
         * Makes sure the host key entry is created in the store only once, on the first pass.
         */
        boolean firstRun;

        ClusterMemberThread() {
            this.setName(Localizer.MessageCatalog.getMessage(84034));
            this.setDaemon(true);
            firstRun = true;;
        }

        @Override
        public void run() {
            int count = 0;
            while (!SystemGlobals.isAllThreadsStopped()) {
                try {
                    // Sleeps first, so nothing happens during the first five minutes after start,
                    // and the stop flag is checked again after waking.
                    sleep(CHECK_INTERVAL_MILLIS);
                    if(SystemGlobals.isAllThreadsStopped())
                        break;
                    if (firstRun) {
                        store.insertIfAbsent(SystemGlobals.getHostKey());
                        firstRun = false;
                    }
                    // The map's keys are announced file names and its values their check values;
                    // each one is passed to fetchFile.
                    HashMap hm = store.loadMap(SystemGlobals.getHostKey());
                    log.debug(Localizer.MessageCatalog.getMessage(83934)+ hm.size());

                    if (hm != null) {
                        ArrayList l = new ArrayList(hm.keySet());
                        for (int i = 0; i < hm.size(); i++) {
                            String k = (String) l.get(i);
                            try {
                                String cval = (String) hm.get(k);
                                fetchFile(k, cval);
                            } catch (NumberFormatException e) {
                                fetchFile(k, null);
                            }
                        }
                    }
                    // count starts at 0, so the first pass syncs, then it goes 5, 4, 3, 2, 1, 0
                    // and the seventh pass syncs again: one sync every six passes, only as
                    // coordinator with company.
                    if (isCoordinator() && !isAlone() && count == 0)
                        broadcastClockSync();
                    // clock sync on every sixth run
                    count = count > 0 ? count - 1 : 5;
                    if (isCoordinator())
                        reportMembers();
                } catch (Exception e) {
                    Utilities.logError(null, e, Localizer.MessageCatalog.getMessage(83993));
                }
            }
        }

        /**
         * Saves the host addresses of all current members under this host's key and then tells
         * local type 2 listeners. The cast assumes every member address is an IpAddress.
         */
        private void reportMembers() {
            Vector members = getMembers2();
            ArrayList l = new ArrayList(members.size());
            for (int i = 0; i < members.size(); i++) {
                l.add(((IpAddress)members.get(i)).getIpAddress().getHostAddress());
            }
            try {
                store.saveList(SystemGlobals.getHostKey(), l);
            } catch (Exception e) {
                Utilities.logError(null, e, Localizer.MessageCatalog.getMessage(83877));
            }
            ClusterEvent evt = new ClusterEvent(2);
            dispatchEvent(evt);
        }
    }

    /**
     * Single-shot thread for one fetchFile call, started by handleDownload.
     */
    class DownloadThread extends Thread {
        String fileKey;
        String checkValue;

        DownloadThread(String s, String ck) {
            this.setName(Localizer.MessageCatalog.getMessage(85060)
                         + s);
            this.setDaemon(true);
            fileKey = s;
            this.checkValue = ck;
        }

        @Override
        public void run() {
            // Checks the stop flag once; a download already running is not interrupted.
            if (!SystemGlobals.isAllThreadsStopped()) {
                fetchFile(fileKey, checkValue);
            }
        }
    }

    /**
     * Forwards local events to the cluster. Quota updates are only forwarded when marked local,
     * which skips the copies handleQuotaUpdate creates from cluster messages; recipient and
     * account events send their ids with broadcastSyncTime. The checks are separate ifs, so an
     * event matching several types is sent once for each.
     */
    @Override
    public void handleEvent(Event e) {
        if (e instanceof QuotaValueUpdatedEvent) {
            QuotaValueUpdatedEvent realEvent = (QuotaValueUpdatedEvent)e;
            if (!realEvent.isLocal())
                return;
            broadcastQuotaUpdate(realEvent.getSurveyId(),
                realEvent.getQuotaId(), realEvent.getChangeValue());
        }
        if (e instanceof RecipientEvent) {
            RecipientEvent realEvent = (RecipientEvent)e;
            broadcastSyncTime(realEvent.getRecipientId());
        }
        if (e instanceof UserAccountEvent) {
            UserAccountEvent realEvent = (UserAccountEvent)e;
            broadcastSyncTime(realEvent.getAccountId());
        }
    }

    /**
     * Collect info about members' response times. Waits two seconds for the
     * members to answer.
     */
    public synchronized HashMap collectResponseTimes() {
        // Synchronized so two callers cannot clear each other's measurements during the two-second
        // wait.
        log.debug(Localizer.MessageCatalog.getMessage(3475));
        responseTimes.clear();
        // The start entry lives in the same map as the results, so callers see it among the node
        // entries.
        responseTimes.put(Localizer.MessageCatalog.getMessage(3519), new Long(System.currentTimeMillis()));
        String localAddress = localAddress();
        if (localAddress != null) {
            // This member counts as answering in 0 ms, since its own reply is not waited for.
            responseTimes.put(localAddress, new Long(0));
        }
        requestMemberIds();

        try {
            // wait
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // ignore
        }

        // Returns the live map, not a copy; replies that arrive after the two seconds still change
        // it until the next call clears it.
        return responseTimes;
    }

    private void requestMemberIds() {
        if (log.isDebugEnabled()) {
            log.debug(Localizer.MessageCatalog.getMessage(3411));
        }
        // Every member answers type 21 through handleIdRequest with a type 22 reply, which
        // updateResponseTime records.
        ClusterEvent requestEvent = new ClusterEvent(21);
        bus.sendNotification(requestEvent);
    }
    
    /**
     * Returns null while the channel has no local address; otherwise it returns the address text
     * up to the first occurrence of a marker, used as a regex by split, or the whole text when the
     * marker is absent.
     */
    private String localAddress() {
        org.jgroups.Address address = bus.getChannel().getLocalAddress();
        String node = null;
        if (address != null) {
            node = bus.getChannel().getLocalAddress() + ""; //string version
        }
        if (node != null && node.indexOf(Localizer.MessageCatalog.getMessage(3201)) > -1) { // extract local member address
            node = node.split(Localizer.MessageCatalog.getMessage(3201))[0];
        }
        return node;
    }
}
