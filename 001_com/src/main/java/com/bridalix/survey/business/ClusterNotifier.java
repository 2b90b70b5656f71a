/*
 * Spreads cluster events between servers over a JGroups NotificationBus and acts locally on the
 * events it receives. A single ClusterNotifier joins the channel and registers its inner
 * ClusterEventHandler for clock, file-publish and file-delete events. The notify methods each
 * build a typed ClusterEvent and broadcast it. Incoming events pass through handleNotification to
 * dispatch, which walks the listener list for that event type until a listener cancels the event.
 * A background ClusterMemberThread polls a SettingStore for files to download, resyncs clocks and
 * records membership while this node is coordinator. Downloads and deletes are confined to paths
 * under the system home.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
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
import errors.SurveyException;
import app.survey.store.SettingStore;

public class ClusterNotifier implements NotificationBus.Consumer {
    
    // Static Fields
    
    private static final Logger log = Logger.getLogger(Strings.StringTable.get(1811));
    
    /**
     * Interval between background polls: 1000 * 60 * 5 = 300000 ms, i.e. five minutes.
     */
    private static final int POLL_INTERVAL_MS = 1000 * 60 * 5;
    
    /**
     * Static and started only when null, so the poll thread is started at most once per class
     * load, even if the constructor runs again.
     */
    private static ClusterMemberThread memberThread;
    
    /**
     * Set early by connect and reset to null there if the channel cannot start; the constructor
     * refuses to run while this is non-null.
     */
    private static ClusterNotifier instance;
    
    /** holds listeners waiting for events, with index of list equal to event type */
    private static ArrayList listeners = new ArrayList(21);
    
    /**
     * Static, so the last channel configuration chosen by connect stays visible to later
     * instances.
     */
    private static String channelConfig;
    
    /**
     * Backing store for published file checksums and member data; the poll thread reads it, and
     * publishFile and fetchValue read or write it.
     */
    SettingStore store;
    
    /**
     * Remains null when connect fails, and is set to null again by stop and stopBus; every method
     * that uses it throws NullPointerException while it is null.
     */
    private NotificationBus bus = null;
    
    /**
     * The built-in listener for file and clock events; it is registered before connect so that no
     * early notification misses it.
     */
    private static ClusterEventHandler handler;
    
    // default cluster parameters used if no property defined
    private String defaultConfig =
        "UDP(mcast_addr=228.8.8.6;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000):PING(timeout=2000;num_initial_members=3):MERGE2(min_interval=5000;max_interval=10000):pbcast.FD(timeout=20000):VERIFY_SUSPECT(timeout=1500):pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800):UNICAST(timeout=5000):pbcast.STABLE(desired_avg_gossip=5000):FRAG(frag_size=4096;down_thread=false;up_thread=false):pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=true;print_local_addr=true):pbcast.STATE_TRANSFER";
    
    // Constructors
    
    private ClusterNotifier() {
        // Guards the singleton; getInstance is the only intended way in.
        if (instance != null)
            throw new IllegalStateException(Strings.StringTable.get(74626));
        
        log.info(Version.printVersion());
        
        // The store is created before connect, because the consumer callbacks may use it as soon
        // as the bus starts.
        store = new SettingStore();
        
        // init list to hold listeners
        for (int i = 0; i < 21; i++)
            listeners.add(i, new ArrayList());
        
        // add the handler as listener for certain events
        handler = new ClusterEventHandler();
        // The handler is added before any other listener, so it is first in the lists for these
        // types; because it cancels each event it handles, listeners added later for these types
        // do not see those events.
        addListener(handler, 7);
        addListener(handler, 19);
        addListener(handler, 3);
        
        // connect sets bus; the poll thread below is started only when the channel came up.
        connect();
        
        if (memberThread == null && bus != null) {
            memberThread = new ClusterMemberThread();
            memberThread.start();
        }
    }
    
    // Accessors
    
    public static ClusterNotifier getInstance() {
        // Returns null rather than throwing when enterprise features are off, so callers must
        // check for null.
        if (!SystemGlobals.hasEnterpriseFeatures())
            return null;
        
        // Built lazily on the first call; if the channel fails to start, the half-built notifier
        // is discarded and every call throws until one succeeds.
        if (instance == null) {
            ClusterNotifier notifier = new ClusterNotifier();
            if (notifier.bus != null)
                instance = notifier;
            else
                throw new IllegalStateException(Strings.StringTable.get(2732));
        }
        
        return instance;
    }
    
    // Methods
    
    /**
     * Sends a user notification to the cluster.
     * 
     * @param username The user name.
     * @param u The entity object for the user.
     */
    public void notifyUser(String username, User u) {
        // Every notify method below requires a started bus; they send the event to the cluster and
        // do not dispatch it to local listeners.
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74567) + username + Strings.StringTable.get(74618) + u);
        
        ClusterEvent event = new ClusterEvent(4);
        event.putData(Strings.StringTable.get(291), username);
        event.putData(Strings.StringTable.get(71418), u);
        bus.sendNotification(event);
    }
    
    public void notifyMessage(String msg) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74512) + msg);
        
        ClusterEvent event = new ClusterEvent(5);
        event.putData(Strings.StringTable.get(291), msg);
        bus.sendNotification(event);
    }
    
    public void notifySettings(boolean inheritingRoles, long storeID, int storeType) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74434) + inheritingRoles);
        
        // Numbers are sent as strings through string concatenation, so receivers must parse them
        // back.
        ClusterEvent event = new ClusterEvent(14);
        event.putData(Strings.StringTable.get(74502), inheritingRoles + "");
        event.putData(Strings.StringTable.get(-23318), storeID + "");
        event.putData(Strings.StringTable.get(74507), storeType + "");
        bus.sendNotification(event);
    }
    
    public void notifyClock(long time) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74360) + time);
        
        ClusterEvent event = new ClusterEvent(15);
        event.putData(Strings.StringTable.get(-23318), time + "");
        bus.sendNotification(event);
    }
    
    public void notifyUserChanged(User u) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74303) + u);
        
        ClusterEvent event = new ClusterEvent(6);
        event.putData(Strings.StringTable.get(71418), u);
        bus.sendNotification(event);
    }
    
    /**
     * The coordinator resets its own clock and broadcasts its current time; receivers pass it to
     * SystemClock.setOffset in handleClock.
     */
    public void syncTime() {
        SystemClock.reset();
        Long currentTime = new Long(SystemClock.getCurrentTime());
        
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74233) + new Date(currentTime.longValue()).toString());
        
        // send the coordinator's time to all servers in the cluster
        ClusterEvent event = new ClusterEvent(3);
        // Sent as a Long object, matching the cast in handleClock.
        event.putData(Strings.StringTable.get(74298), currentTime);
        bus.sendNotification(event);
    }
    
    public void publishFile(String fileName, String checksum) {
        // Without a host key there is no root to file the checksum under, so nothing is stored or
        // sent.
        String root = SystemGlobals.getHostKey();
        if (root == null || root.trim().equals("")) {
            log.warn(Strings.StringTable.get(73974));
            return;
        }
        
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(74071) + fileName);
        
        String publishFileName = fileName;
        
        // The name is rewritten with two regex replacements and then prefixed with the host key
        // and the same delimiter that resolveDir later splits on.
        publishFileName =
            publishFileName.replaceAll(Strings.StringTable.get(1594), Strings.StringTable.get(74140)).replaceAll(
                Strings.StringTable.get(74144), Strings.StringTable.get(74146));
        publishFileName = SystemGlobals.getHostKey() + Strings.StringTable.get(1716) + publishFileName;
        
        // A store failure is reported but does not stop the notification, so other members may
        // still download the file even though the checksum was not saved here.
        try {
            store.putSetting(publishFileName, checksum);
        } catch (SurveyException e) {
            Utilities.handleError(null, e, Strings.StringTable.get(74150));
        }
        
        // notify the cluster of the new/updated file
        ClusterEvent event = new ClusterEvent(7);
        event.putData(Strings.StringTable.get(73966), publishFileName);
        event.putData(Strings.StringTable.get(74224), checksum);
        bus.sendNotification(event);
    }
    
    public void notifyDelete(String fileName) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73899) + fileName);
        
        // The name is sent as given, unlike publishFile, which prefixes the host key.
        ClusterEvent event = new ClusterEvent(19);
        event.putData(Strings.StringTable.get(73966), fileName);
        bus.sendNotification(event);
    }
    
    public void notifyClear() {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73847));
        
        ClusterEvent event = new ClusterEvent(0);
        bus.sendNotification(event);
    }
    
    public void notifyExpire(long expires) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73791));
        
        ClusterEvent event = new ClusterEvent(20);
        event.putData(Strings.StringTable.get(73839), expires + "");
        bus.sendNotification(event);
    }
    
    public void notifyPurge(long storeID) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73739));
        
        ClusterEvent event = new ClusterEvent(18);
        event.putData(Strings.StringTable.get(-23318), storeID + "");
        bus.sendNotification(event);
    }
    
    public void notifyDeleteId(long idToDelete) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73685) + idToDelete);
        
        ClusterEvent event = new ClusterEvent(1);
        // The id is boxed as a Long, so receivers must cast it back to Long rather than parse a
        // string.
        event.putData(Strings.StringTable.get(65627), new Long(idToDelete));
        bus.sendNotification(event);
    }
    
    public void notifyUpdate(long idToUpdate, String toPath) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73598) + idToUpdate + Strings.StringTable.get(73664) + toPath);
        
        ClusterEvent event = new ClusterEvent(10);
        event.putData(Strings.StringTable.get(73591), new Long(idToUpdate));
        event.putData(Strings.StringTable.get(73676), toPath);
        bus.sendNotification(event);
    }
    
    public void notifyDropped(long storeID) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73520) + storeID);
        
        ClusterEvent event = new ClusterEvent(11);
        event.putData(Strings.StringTable.get(73591), new Long(storeID));
        bus.sendNotification(event);
    }
    
    public void notifyRevision(String username, long oldRev) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73450) + username + Strings.StringTable.get(73411) + oldRev);
        
        ClusterEvent event = new ClusterEvent(16);
        event.putData(Strings.StringTable.get(73429), username);
        event.putData(Strings.StringTable.get(73439), new Long(oldRev));
        bus.sendNotification(event);
    }
    
    public void notifyRevisionFor(String username, long oldRev) {
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(73341) + username + Strings.StringTable.get(73411) + oldRev);
        
        ClusterEvent event = new ClusterEvent(16);
        event.putData(Strings.StringTable.get(73429), username);
        event.putData(Strings.StringTable.get(73439), new Long(oldRev));
        bus.sendNotification(event);
    }
    
    /**
     * Returns null when the key is missing or the store throws; failures are logged only at debug
     * level with the stack trace.
     */
    public String fetchValue(String key) {
        String value = null;
        try {
            value = store.getSetting(key);
        } catch (Exception e) {
            log.debug(Strings.StringTable.get(3033) + key + Strings.StringTable.get(3107)
                + Utilities.getStackTraceAsString(e));
        }
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(3110) + value);
        
        return value;
    }
    
    /**
     * This method can be used to stop the cluster event bus.
     */
    public void stopBus() {
        // Stops the channel and drops the reference; after this every notify method throws
        // NullPointerException until a new bus is set.
        if (log.isInfoEnabled())
            log.info(Strings.StringTable.get(2969));
        
        bus.stop();
        bus = null;
        
        if (log.isInfoEnabled())
            log.info(Strings.StringTable.get(3000));
    }
    
    /**
     * Stops cluster event bus.
     */
    public synchronized void stop() {
        if (log.isInfoEnabled())
            log.info(Strings.StringTable.get(2969));
        
        bus.stop();
        bus = null;
        
        if (log.isInfoEnabled())
            log.info(Strings.StringTable.get(3000));
    }
    
    public boolean isCoordinator() {
        return bus.isCoordinator();
    }
    
    /**
     * Reads the member list of the channel's current view; used by isAlone and publishMembers.
     */
    public Vector getMembers2() {
        return bus.getChannel().getView().getMembers();
    }
    
    /**
     * A version of 0 means the listener has none yet, so it gets a fresh timestamp; removeListener
     * later matches on this value. eventType must be between 0 and 20, or the list lookup throws.
     */
    public void addListener(ClusterListener listener, int eventType) {
        if (listener.getVersion() == 0)
            listener.setVersion(nextTimestamp());
        
        ((ArrayList) listeners.get(eventType)).add(listener);
    }
    
    /**
     * Matches by version rather than by identity and removes only the first match; a listener
     * whose version was never set matches nothing once every listener in the list has a version.
     */
    public void removeListener(ClusterListener listener, int eventType) {
        
        ArrayList list = (ArrayList) listeners.get(eventType);
        
        for (int i = 0; i < list.size(); i++) {
            
            if (((ClusterListener) list.get(i)).getVersion() == listener.getVersion()) {
                list.remove(i);
                break;
            }
        }
    }
    
    /**
     * @see org.jgroups.blocks.NotificationBus.Consumer#getCache()
     */
    public Serializable getCache() {
        // No state is offered to members joining the bus.
        return null;
    }
    
    /**
     * Handles notification received by channel from another member in cluster.
     * 
     * @see org.jgroups.blocks.NotificationBus.Consumer#handleNotification(java.io.Serializable)
     */
    public void handleNotification(Serializable data) {
        // Assumes every notification on this bus is a ClusterEvent; any other payload throws
        // ClassCastException.
        log.debug(Strings.StringTable.get(2930) + data);
        dispatch((ClusterEvent) data);
    }
    
    /**
     * If this member is the coordinator and not alone, it collects data from the local listeners,
     * sends it to all servers and then syncs the clock.
     * 
     * @see org.jgroups.blocks.NotificationBus.Consumer#memberJoined(org.jgroups.Address)
     */
    public void memberJoined(Address addr) {
        // Only the coordinator, and only when it is not alone in the view, pushes member data and
        // resyncs clocks when someone joins.
        boolean amCoordinator = isCoordinator();
        log.info(Strings.StringTable.get(2792) + addr);
        log.info(Strings.StringTable.get(2709) + amCoordinator);
        if (amCoordinator && !isAlone() && !isAlone()) {
            log.info(Strings.StringTable.get(2826));
            // This event is dispatched locally only, so local listeners can fill in the member
            // data; it is read back from the event after dispatch.
            ClusterEvent newEvent = new ClusterEvent(9);
            dispatch(newEvent);
            Serializable members = (Serializable) newEvent.getData(Strings.StringTable.get(2896));
            log.debug(Strings.StringTable.get(2902) + members);
            // If no local listener supplied data, nothing is broadcast, but the clock is still
            // synced.
            if (members != null) {
                ClusterEvent event = new ClusterEvent(8);
                event.putData(Strings.StringTable.get(2896), members);
                bus.sendNotification(event);
            }
            syncTime();
        }
    }
    
    public void memberLeft(Address addr) {
        log.info(Strings.StringTable.get(2760) + addr);
        boolean amCoordinator = isCoordinator();
        log.info(Strings.StringTable.get(2709) + amCoordinator);
        // After a departure the coordinator resyncs clocks if other members remain.
        if (amCoordinator && !isAlone())
            syncTime();
    }
    
    /**
     * Sends the event to the cluster.
     * 
     * @param event The cluster event to send.
     */
    protected void sendEvent(ClusterEvent event) {
        bus.sendNotification(event);
    }
    
    // Private Methods
    
    private void connect() {
        // instance is set before the channel starts, so callbacks during bus.start can already
        // reach the singleton; it is cleared again if anything below throws.
        instance = this;
        
        try {
            // A blank or missing property falls back to defaultConfig.
            channelConfig = SystemGlobals.getProperty(Strings.StringTable.get(2572));
            if (channelConfig == null || channelConfig.trim().equals("")) {
                log.info(Strings.StringTable.get(2596));
                channelConfig = defaultConfig;
            }
            
            log.info(Strings.StringTable.get(1));
            bus = new NotificationBus(Strings.StringTable.get(47), channelConfig);
            bus.start();
            
            // Channel options are set after start and before the consumer is attached.
            bus.getChannel().setOpt(3, Boolean.FALSE);
            bus.getChannel().setOpt(5, Boolean.TRUE);
            
            bus.setConsumer(this);
            log.info(Strings.StringTable.get(2709) + isCoordinator());
        } catch (Throwable t) {
            // Any Throwable, including errors from the channel stack, is reported and turns into a
            // null bus, which getInstance reports as an IllegalStateException.
            Utilities.handleError(null, t, Strings.StringTable.get(2732));
            bus = null;
            instance = null;
        }
    }
    
    /**
     * True when the view has zero or one member, or when the member list is null.
     */
    private boolean isAlone() {
        Vector members = getMembers2();
        if (members != null && members.size() > 1)
            return false;
        else
            return true;
    }
    
    /**
     * Notify all listeners that an event has occurred. Events with no related listeners are
     * simply ignored.
     * 
     * @param event The cluster event to send.
     */
    private void dispatch(ClusterEvent event) {
        // The list index is the event type, so a type outside 0 to 20 throws
        // IndexOutOfBoundsException.
        ArrayList list = (ArrayList) listeners.get(event.getType());
        
        for (int i = 0; i < list.size(); i++) {
            ((ClusterListener) list.get(i)).onEvent(event);
            
            // Checked after each listener, so a cancelling listener is the last to see the event.
            if (event.isCancelled())
                break;
        }
    }
    
    /**
     * Synchronized and delayed by 1 ms so that calls on this instance in quick succession return
     * differing millisecond values, which serve as listener versions.
     */
    private synchronized long nextTimestamp() {
        // synchronize this process so each timestamp is guaranteed to be unique
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {}
        
        return System.currentTimeMillis();
    }
    
    /**
     * Called from DownloadThread for published files and synchronously from the poll thread for
     * stored entries.
     */
    private void download(String url, String checksum) {
        log.debug(Strings.StringTable.get(1887) + url + Strings.StringTable.get(1931) + checksum);
        
        // check the root
        int idx = url.indexOf(Strings.StringTable.get(1783));
        // Only the part of the URL from the root marker onward decides the local directory, and
        // the file name comes from the full URL.
        String fileName = Utilities.getFileName(url);
        File toFile = null;
        OutputStream out = null;
        BufferedInputStream in = null;
        
        if (idx < 0) {
            log.warn(Strings.StringTable.get(1947) + url);
            return;
        }
        
        try {
            // determine download path
            File path = resolveDir(url.substring(idx));
            toFile = new File(path, fileName);
            
            // The check runs on the full target path before mkdirs, so no directories are created
            // for rejected paths.
            if (!isWithinBase(toFile)) {
                log.warn(Strings.StringTable.get(1947) + url);
                return;
            }
            
            if (!path.exists()) {
                path.mkdirs();
            }
            
            // determine if file should be downloaded. download will take place if file does not
            // exist, if file exists but its checksum value is different, or if no checksum is given.
            boolean download = false;
            // Decision table: no local file means download; a local file with no checksum also
            // means download; a local file with a checksum is fetched again only when its CRC32
            // differs.
            if (!toFile.exists()) {
                download = true;
            } else if (checksum != null) {
                FileInputStream fis = new FileInputStream(toFile);
                CheckedInputStream checksumFile = new CheckedInputStream(fis, new CRC32());
                BufferedInputStream bis = new BufferedInputStream(checksumFile);
                
                // The whole file is read only to feed the CRC32; the bytes are discarded.
                byte[] buffer = new byte[8192];
                while (bis.read(buffer, 0, buffer.length) != -1)
                    ;
                bis.close();
                
                long checksumVal = checksumFile.getChecksum().getValue();
                // The checksum string is parsed as a decimal long; for example a local CRC of
                // 305419896 with checksum "305419896" skips the download. A non-numeric checksum
                // throws NumberFormatException into the catch below.
                if (checksumVal != new Long(checksum).longValue()) {
                    download = true;
                    log.debug(Strings.StringTable.get(2053));
                }
            } else {
                download = true;
            }
            
            // do download
            if (download) {
                // A fixed suffix is appended to the URL before it is opened.
                URL theurl = new URL(url + Strings.StringTable.get(2128));
                in = new BufferedInputStream(theurl.openStream());
                // One byte is read before the output file is opened, so an empty response leaves
                // any existing local file untouched; afterwards it copies one byte at a time.
                int data = in.read();
                if (data != -1) {
                    out = new FileOutputStream(toFile);
                    while (true) {
                        out.write(data);
                        if ((data = in.read()) == -1)
                            break;
                    }
                    
                    if (log.isDebugEnabled())
                        log.debug(Strings.StringTable.get(2137) + url + Strings.StringTable.get(2173));
                } else {
                    // nothing to read
                    log.warn(Strings.StringTable.get(2202) + url + Strings.StringTable.get(2264));
                }
            }
        } catch (Exception e) {
            // On any failure the target file is deleted, which also removes a local copy that
            // existed before the call; toFile is still null only when resolveDir or the File
            // constructor threw.
            Utilities.handleError(null, e, Strings.StringTable.get(2282) + url + Strings.StringTable.get(2356));
            
            try {
                // get rid of bad download
                toFile.delete();
            } catch (Exception ex) {
                log.warn(Strings.StringTable.get(2389) + toFile.getAbsolutePath() + Utilities
                    .getStackTraceAsString(e));
            }
        } finally {
            // clean open streams
            if (out != null)
                try {
                    out.close();
                } catch (IOException e1) {
                    log.warn(Strings.StringTable.get(2442) + Utilities.getStackTraceAsString(e1));
                }
            
            if (in != null)
                try {
                    in.close();
                } catch (IOException e1) {
                    log.warn(Strings.StringTable.get(2506) + Utilities.getStackTraceAsString(e1));
                }
        }
    }
    
    /**
     * Compares canonical paths against the system home plus a trailing separator. With home
     * /opt/app the prefix is /opt/app/, so /opt/app/x/y passes, /opt/app/../etc/y resolves to
     * /opt/etc/y and fails, and /opt/app2/y fails too.
     */
    private boolean isWithinBase(File f) {
        try {
            String base = new File(new File(SystemGlobals.getSystemHome()), ".").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be made canonical is treated as outside the base.
            return false;
        }
    }
    
    /**
     * Drops everything after the last delimiter, then rebuilds the remaining delimiter-separated
     * segments under the system home. For segments a, b and c.txt the result is home/a/b; with no
     * delimiter the whole string counts as the directory.
     */
    private File resolveDir(String path) {
        // if downloading a file, must remove the filename before parsing dir
        int idx = path.lastIndexOf(Strings.StringTable.get(1716));
        if (idx < 0)
            idx = path.length();
        
        String newPath = path.substring(0, idx);
        
        if (log.isDebugEnabled())
            log.debug(Strings.StringTable.get(1841) + newPath);
        
        // StringTokenizer skips empty tokens, so doubled or leading delimiters do not create empty
        // path segments.
        StringTokenizer tok = new StringTokenizer(newPath, Strings.StringTable.get(1716));
        File toPath = new File(SystemGlobals.getSystemHome());
        int numTok = tok.countTokens();
        for (int i = 0; i < numTok; i++) {
            String name = tok.nextToken();
            toPath = new File(toPath, name);
        }
        
        return toPath;
    }
    
    // Inner Classes
    
    /**
     * Handles cluster events that pertain to this member. Responds to notification that this
     * member should download a file after a file has been published; responds to notification that
     * this member should delete a file after a file has been removed.
     */
    class ClusterEventHandler implements ClusterListener {
        
        /**
         * Holds the version given by addListener through setVersion.
         */
        long lastSyncTime;
        
        public void setVersion(long timestamp) {
            lastSyncTime = timestamp;
        }
        
        public long getVersion() {
            return lastSyncTime;
        }
        
        public void onEvent(ClusterEvent event) {
            // Exceptions are reported and swallowed; because each handler cancels only at its end,
            // a failure leaves the event uncancelled and later listeners still get it.
            try {
                switch (event.getType()) {
                    case 3 :
                        handleClock(event);
                        break;
                    case 7 :
                        handleDownload(event);
                        break;
                    case 19 :
                        handleDelete(event);
                        break;
                    default :
                }
            } catch (Exception e) {
                Utilities.handleError(null, e, Strings.StringTable.get(75489) + event.getType());
            }
        }
        
        /**
         * The download runs on its own daemon thread, so network I/O does not block delivery of
         * later notifications.
         */
        private void handleDownload(ClusterEvent event) {
            String url = (String) event.getData(Strings.StringTable.get(73966));
            String checksum = (String) event.getData(Strings.StringTable.get(74224));
            
            // An empty URL is warned about and not cancelled, so other listeners still receive the
            // event.
            if (Utilities.isNullOrEmpty(url)) {
                log.warn(Strings.StringTable.get(75371));
                return;
            }
            
            new DownloadThread(url, checksum).start();
            event.cancel();
            
            log.debug(Strings.StringTable.get(75443) + url + Strings.StringTable.get(1931) + checksum);
        }
        
        private void handleDelete(ClusterEvent event) {
            String url = (String) event.getData(Strings.StringTable.get(73966));
            
            if (Utilities.isNullOrEmpty(url)) {
                log.warn(Strings.StringTable.get(74914));
                return;
            }
            String fileToDelete = Utilities.getFileName(url);
            
            // Unlike download, the whole URL is passed to resolveDir here rather than only the
            // part after the root marker.
            File f = new File(resolveDir(url), fileToDelete);
            
            if (!isWithinBase(f)) {
                log.warn(Strings.StringTable.get(1947) + url);
                return;
            }
            
            if (log.isDebugEnabled()) {
                log.debug(Strings.StringTable.get(74977) + url);
                log.debug(Strings.StringTable.get(75033) + fileToDelete);
                log.debug(Strings.StringTable.get(75089) + f.getAbsolutePath());
            }
            
            if (!f.exists()) {
                log.debug(Strings.StringTable.get(75145));
                return;
            }
            
            // A directory's contents are removed first, because File.delete fails on a non-empty
            // directory.
            if (f.isDirectory()) {
                log.debug(Strings.StringTable.get(75215) + fileToDelete + Strings.StringTable.get(75260));
                FileStorage.deleteContents(f);
            }
            
            // A failed delete is logged at debug level only, and the event is still cancelled.
            if (!f.delete())
                log.debug(Strings.StringTable.get(75215) + fileToDelete + Strings.StringTable.get(75296));
            
            event.cancel();
            log.debug(Strings.StringTable.get(75314) + url);
        }
        
        private void handleClock(ClusterEvent event) {
            // Expects the Long put by syncTime; a missing value throws NullPointerException, which
            // onEvent reports.
            Long time = (Long) event.getData(Strings.StringTable.get(74298));
            
            if (log.isDebugEnabled()) {
                DateFormat formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.FULL, new Locale(Strings.StringTable.get(74851)));
                Date currentTime = new Date(SystemClock.getCurrentTime());
                Date newTime = new Date(time.longValue());
                
                log.debug(Strings.StringTable.get(74854) + formatter.format(currentTime) + Strings.StringTable.get(74909)
                    + formatter.format(newTime));
            }
            
            // sync with coordinator's clock
            SystemClock.setOffset(time.longValue());
            event.cancel();
        }
    }
    
    /**
     * A daemon thread, so a pending download does not keep the JVM alive.
     */
    class DownloadThread extends Thread {
        
        String url;
        String checksum;
        
        DownloadThread(String url, String checksum) {
            
            setName(Strings.StringTable.get(75567) + url);
            setDaemon(true);
            this.url = url;
            this.checksum = checksum;
        }
        
        public void run() {
            // Checks the global stop flag once; a download that has already started runs to
            // completion.
            if (!SystemGlobals.isAllThreadsStopped()) {
                download(url, checksum);
            }
        }
    }
    
    /**
     * Thread that runs in background periodically polling the store for files to be downloaded
     * to this member, syncing the clock and storing the list of cluster members.
     */
    class ClusterMemberThread extends Thread {
        
        /**
         * True until the host key entry has been ensured in the store.
         */
        boolean firstRun;
        
        ClusterMemberThread() {
            setName(Strings.StringTable.get(74831));
            setDaemon(true);
            firstRun = true;
        }
        
        public void run() {
            // The stop flag is checked before and after each sleep, so shutdown can take up to one
            // poll interval to be noticed.
            while (true) {
                
                if (SystemGlobals.isAllThreadsStopped()) {
                    break;
                }
                
                try {
                    // The first poll happens only after a full interval.
                    sleep(POLL_INTERVAL_MS);
                    
                    if (SystemGlobals.isAllThreadsStopped()) {
                        break;
                    }
                    
                    // on the first run, make sure the entry for the root exists.
                    if (firstRun) {
                        // Done once, after the first sleep, so the entry exists before settings
                        // are loaded for this host key.
                        store.ensureSetting(SystemGlobals.getHostKey());
                        firstRun = false;
                    }
                    
                    // fetch files from store.
                    HashMap settings = store.loadSettings(SystemGlobals.getHostKey());
                    log.debug(Strings.StringTable.get(74731) + settings.size());
                    if (settings != null) {
                        ArrayList skeys = new ArrayList(settings.keySet());
                        for (int i = 0; i < settings.size(); i++) {
                            String url = (String) skeys.get(i);
                            try {
                                String checksum = (String) settings.get(url);
                                download(url, checksum);
                            } catch (NumberFormatException e) {
                                download(url, null);
                            }
                        }
                    }
                    
                    // check to see if a new clock sync should be performed.
                    if (isCoordinator() && !isAlone()) {
                        syncTime();
                    }
                    
                    // if this server is the coordinator, store the list of cluster members.
                    if (isCoordinator()) {
                        publishMembers();
                    }
                } catch (Exception e) {
                    // Any failure ends only the current pass; the loop goes on to the next
                    // interval.
                    Utilities.handleError(null, e, Strings.StringTable.get(74790));
                }
            }
        }
        
        /**
         * Collects the IP address of every member in the current view and hands the list to
         * removeSettings under the host key, then raises a local-only event.
         */
        private void publishMembers() {
            // fetch list of online members
            Vector members = getMembers2();
            ArrayList addresses = new ArrayList(members.size());
            
            for (int i = 0; i < members.size(); i++) {
                // Assumes every member address is an IpAddress; any other Address type throws
                // ClassCastException, which the run loop reports.
                addresses.add(((IpAddress) members.get(i)).getIpAddress().getHostAddress());
            }
            
            try {
                store.removeSettings(SystemGlobals.getHostKey(), addresses);
            } catch (Exception e) {
                Utilities.handleError(null, e, Strings.StringTable.get(74674));
            }
            
            // Dispatched locally after the store update, so local listeners run even when the
            // store call failed.
            ClusterEvent event = new ClusterEvent(2);
            dispatch(event);
        }
    }
}
