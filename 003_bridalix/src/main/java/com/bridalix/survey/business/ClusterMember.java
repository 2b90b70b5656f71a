/*
 * Keeps one node per process in a JGroups cluster. It broadcasts typed ClusterEvent notifications
 * to every node and hands received ones to local listeners, which are grouped by an integer event
 * type. getInstance builds the single instance lazily, and only when enterprise features are on.
 * The constructor fills the static listener lists, registers the maintenance handler, joins the
 * bus and starts one monitor thread. Each cast/send method puts attributes on a new event and
 * passes it to notificationBus. Incoming events arrive through handleNotification and fan out
 * through dispatchClusterEvent. It also relays some local event-bus events to the cluster, copies
 * uploaded files from other nodes over HTTP with a CRC32 check, and times peer responses.
 * notificationBus is set only by joinCluster and cleared by shutdown, so every send needs a
 * joined, running bus.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.ClusterMemberDB;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.QuotaValueUpdatedEvent;
import com.bridalix.survey.event.events.RespondentDeletedEvent;
import com.bridalix.survey.event.events.RespondentReopenedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.jgroups.Address;
import org.jgroups.Version;
import org.jgroups.blocks.NotificationBus;

/**
 * Acts as both a local event-bus listener and the JGroups consumer, so one object carries events
 * in both directions between the process and the cluster.
 */
public class ClusterMember implements IEventListener, NotificationBus.Consumer {
 
    /**
     * Sends type 24, one of the types the constructor registers maintenanceTask for, so every
     * node's handler receives the change. The numbers are boxed as Long and Integer because event
     * attributes hold objects. handleEvent calls this only for quota updates flagged local.
     */
    public void castQuotaValueChanged(long surveyId, long quotaId, int quotaChangeValue) {
        if (log.isDebugEnabled()) {
            log.debug("ClusterMember: send 'quota value changed' notification, surveyId " + surveyId + " quotaId " + quotaId + " and changeValue " + quotaChangeValue);
        }
        ClusterEvent n = new ClusterEvent(24);
        n.setAttribute("surveyId", new Long(surveyId));
        n.setAttribute("quotaId", new Long(quotaId));
        n.setAttribute("quotaChangeValue", new Integer(quotaChangeValue));
        notificationBus.sendNotification(n);
    }

    /**
     * Keeps records of files this node uploaded. castUploadFile writes to it and getFileUrl reads
     * from it.
     */
    ClusterMemberDB fileRecordDao;
	
	/**
	 * Static and shared by all code in the class, including the static getInstance path.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.ClusterMember");
	
	private static final int timeoutMillis = 300000; // 5 minutes
	
	// background thread started together with the first instance
	private static ClusterMemberThread monitorThread = null;
	
	/**
	 * Set by joinCluster before the bus starts and reset to null if joining fails, so a later
	 * getInstance can try again after a failure.
	 */
	private static ClusterMember instance = null;

	// list of listeners for the cluster events, arranged by event type
	private static ArrayList listenersByType = new ArrayList(27);
	    
    // the JGroups notification bus
    NotificationBus notificationBus = null;
	
	/**
	 * Read from the channel.properties.main system property. When that is blank, it is replaced by
	 * defaultChannelProperties before the bus is created.
	 */
	private static String channelProperties = null;
	
	/**
	 * The handler that the constructor registers for six event types; it is passed this member so
	 * it can call back into it.
	 */
	private static ClusterEventHandler5 maintenanceTask;
	
	/**
	 * Filled and returned by getResponseTestTimes. The field itself is returned, not a copy, so
	 * the caller sees the same map that later calls clear and refill.
	 */
	HashMap responseTestTimes = new HashMap();
	
	/**
	 * A fixed key that keeps the start time apart from the IP-address keys in responseTestTimes.
	 */
	private static final String responseTestStartTimeKey = "responseTestStartTime";
	
    /**
     * Refuses to run if instance is already set. joinCluster assigns instance during construction,
     * so a second successful construction in the same JVM always throws.
     */
    private ClusterMember() {
        if(instance != null) {
			throw new IllegalStateException("ClusterMember called before instance is created");
        }
		
		log.info("jGroups version: " + Version.printVersion());
		
		fileRecordDao = new ClusterMemberDB();
		
		// populate the listeners array list with lists of listeners for each type
		for(int i=0; i<27; i++) {
			// Index i equals the event type, so listenersByType.get(type) works only for types 0
			// to 26. Any other type makes addListener or dispatchClusterEvent throw
			// IndexOutOfBoundsException.
			listenersByType.add(i, new ArrayList());
		}

		maintenanceTask = new ClusterEventHandler5(this);
        // These are the types sent by castUploadFile (7), castDeleteFile (19), castTime (3),
        // sendResponseTestRequest (21) and castQuotaValueChanged (24), plus type 22. Registering
        // them before joinCluster means the lists are ready before any notification can arrive
        // from the bus.
        addListener(maintenanceTask, 7);
        addListener(maintenanceTask, 19);
        addListener(maintenanceTask, 3);
        addListener(maintenanceTask, 21);
        addListener(maintenanceTask, 22);
        addListener(maintenanceTask, 24);
        
        // Joins only after all listener lists exist, because incoming notifications are dispatched
        // by indexing into them. On failure this throws IllegalStateException and construction
        // stops before the monitor thread starts.
        this.joinCluster();
        
        // monitorThread is static, so at most one monitor thread is started per JVM. It is
        // registered as a long-running thread with SystemGlobals.
        if (monitorThread == null) {
            monitorThread = new ClusterMemberThread(this);
            monitorThread.start();
            
            // add this thread to the pool maintained by the system globals
            SystemGlobals.addIndefiniteThread(monitorThread);
        }
        
        EventBusManager eventBus = EventBusManager.instance();
		// Subscribes to the local event bus. The relayed events reach handleEvent, which turns
		// quota and respondent events into cluster broadcasts.
		eventBus.addListener(this, 0, 13);
		eventBus.addListener(this, 4, 25);
		eventBus.addListener(this, 4, 26);
    }

	/**
	 * Returns the one and only instance of ClusterMember held by the class.
	 * @return The instance of ClusterMember.
	 */
	public static ClusterMember getInstance() {
	    // Returns null, without building anything, when enterprise features are off, so every
	    // caller must check for null before sending.
	    if (!SystemGlobals.hasEnterpriseFeatures()) {
	        return null;
	    }
	    
		if(instance == null) {
			instance = new ClusterMember();
		}
		return instance;
	}
	
	/**
	 * Identifies the specified survey as being locked by the specified user by
	 * sending a notification to all members in the cluster. 
	 * @param surveyUid The ID of the survey to lock.
	 * @param user The User2 who is locking the survey.
	 */
	public void sendSetLock(String surveyUid, User2 user) {
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember: send set lock notification, survey " + surveyUid + ", user " + user);
		}
        // Type 4 carries the lock id and the whole User2 object, not just an id, so receivers get
        // the user as it was sent.
        ClusterEvent n = new ClusterEvent(4);
		n.setAttribute("lockId", surveyUid);
		n.setAttribute("user", user);
		notificationBus.sendNotification(n);
	}

	/**
	 * Releases the survey with the specified ID by sending a notification to 
	 * all members in the cluster.
	 * @param surveyUid The ID of the survey to release.
	 */
	public void sendReleaseLock(String surveyUid) {
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember: send release lock notification, survey " + surveyUid);
		}
        ClusterEvent n = new ClusterEvent(5);
		n.setAttribute("lockId", surveyUid);
		notificationBus.sendNotification(n);
	}

	public void sendCommentsAvailable(boolean commentsAvailable, long surveyId, int objectType) {
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember: send set comments available flag notification, flag " + commentsAvailable);
		}
        ClusterEvent n = new ClusterEvent(14);
		// The flag and both ids are sent as strings, not boxed numbers, so a receiver must read
		// these attributes as String and parse them itself.
		n.setAttribute("flag", commentsAvailable + "");
        n.setAttribute("surveyId", surveyId + "");
        n.setAttribute("type", objectType + "");
		notificationBus.sendNotification(n);		
	}
	
	public void sendRemoveRespondentsFromCache(long surveyId) {
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember: send remove respondents from cache notification, surveyId " + surveyId);
		}
        // Only the survey id travels, as a string, so each node clears its own cache for that
        // survey.
        ClusterEvent n = new ClusterEvent(15);
        n.setAttribute("surveyId", surveyId + "");
		notificationBus.sendNotification(n);		
	}	
    
    /**
     * Broadcasts to the cluster that (re)calculate of quota values is needed for specified survey.
     * @param surveyId
     */
    public void sendRecalculateQuota(long surveyId) {
        if(log.isDebugEnabled()) {
            log.debug("ClusterMember: send (re)calculate quota values notification, surveyId " + surveyId);
        }
        // Type 25 with the survey id as a string. handleEvent calls this whenever a respondent is
        // deleted or reopened.
        ClusterEvent n = new ClusterEvent(25);
        n.setAttribute("surveyId", surveyId + "");
        notificationBus.sendNotification(n);        
    }
    
	/**
	 * Releases all surveys locked by the specified User2 by sending a
	 * notification to all members in the cluster.
	 * @param user The User2 whose surveys should be released.
	 */
	public void sendReleaseAllLocks(User2 user) {
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember: send release all lock notification, user " + user);
		}
        // Sends the User2 object itself, so each node can release every lock held by that user.
        ClusterEvent n = new ClusterEvent(6);
		n.setAttribute("user", user);
		notificationBus.sendNotification(n);
	}

	public void castTime() {
		// Refreshes TimeUtil first, so the value sent is this node's current clock. memberJoined
		// and memberLeft call this on the coordinator to keep the other nodes in step.
		TimeUtil.updateTime();
		Long synchTime = new Long(TimeUtil.getLongTime());
		if(log.isDebugEnabled()) {
			log.debug("ClusterMembers.castTime() send new time to all cluster members: " + new Date(synchTime.longValue()).toString());
		}
        ClusterEvent n = new ClusterEvent(3);
		n.setAttribute("time", synchTime);
		notificationBus.sendNotification(n);		
	}

	public void castUploadFile(String fileName, String fileChecksum) {
	    // Without a host key no absolute URL can be built, so nothing is saved or broadcast and
	    // the method just returns.
	    String systemBase = SystemGlobals.getHostKey();
	    if (systemBase == null || systemBase.trim().equals("")) {
            log.warn("ClusterMember.castDownloadFile() Unable to cast upload file event, local system base is not set.");
            return;	        
	    }
	    
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember.castDownloadFile: send upload file notification, file " + fileName);
		}
		// Escapes only spaces and ampersands. For example "my file&a.pdf" becomes
		// "my%20file%26a.pdf", and then "<hostKey>/my%20file%26a.pdf" on the next line.
		String fileUrl = fileName.replaceAll(" ", "%20").replaceAll("&", "%26");
		fileUrl = SystemGlobals.getHostKey() + "/" + fileUrl;
		
		// Save the cluster member's file upload record.
		try {
		    // The stored URL is what getFileUrl later returns for this file name.
		    fileRecordDao.saveUploadedFile(fileUrl, fileChecksum);
		}
		catch(PersistenceException pe) {
			// Log the information and continue with the file broadcasting effort.
			Utilities.logException(null, pe, "ClusterMember.castDownloadFile(): unable to save record for uploaded file");
		}
		
        // Type 7 sends the absolute URL and the sender's checksum. Receivers pass them to
        // downloadFile, which skips the download when the local copy already matches the checksum.
        ClusterEvent n = new ClusterEvent(7);
		n.setAttribute("fileUrl", fileUrl);
		n.setAttribute("checksum", fileChecksum);
		notificationBus.sendNotification(n);
	}
	
	/**
	 * Notifies all cluster members that a file was deleted so they can delete it locally as well.
	 * @param fileUrl
	 *            The URL of the file that was deleted.
	 */
	public void castDeleteFile(String fileUrl) {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember.castDeleteFile: send delete file notification, file " + fileUrl);
	    }
	    // Type 19 is one of maintenanceTask's registered types, so each node removes its own local
	    // copy.
	    ClusterEvent n = new ClusterEvent(19);
	    n.setAttribute("fileUrl", fileUrl);
	    notificationBus.sendNotification(n);
	}
	
	/**
	 * Notifies all cluster members that system info should be updated.
	 */
	public void castSystemInfoUpdate() {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember: send update system info notification");
	    }

	    // Carries no attributes; the type alone tells the receivers what to do.
	    ClusterEvent n = new ClusterEvent(0);
	    notificationBus.sendNotification(n);
	}
	
    public void castSearchIndexingStarted() {
        if(log.isDebugEnabled()) {
            log.debug("ClusterMember: send search indexing started notification");
        }

        ClusterEvent n = new ClusterEvent(26);
        notificationBus.sendNotification(n);
    }
	
	/**
	 * Notifies all cluster members that the panelist count of the panel should be updated.
	 */
	public void castPanelistCount(long panelId) {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember: send update panelist count event");
	    }
	    
	    ClusterEvent n = new ClusterEvent(20);
	    // The panel id travels as a string, like the survey ids in the other string-valued events.
	    n.setAttribute("panelId", panelId + "");
	    notificationBus.sendNotification(n);
	}
	
	/**
	 * Notifies all cluster members that the report list should be updated.
	 */
	public void castReportListUpdate(long reportId) {
        if(log.isDebugEnabled()) {
            log.debug("ClusterMember: send update report list notification");
        }
        
        ClusterEvent n = new ClusterEvent(18);
        // The report id is stored under the "surveyId" key, so receivers must read it from that
        // attribute.
        n.setAttribute("surveyId", reportId + "");
        notificationBus.sendNotification(n);
	}
	
	/**
	 * Notifies all cluster members that task with following taskId should be stopped.
	 * @param taskId
	 *            ID of the task to stop
	 */
	public void castStopTask(long taskId) {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember: send stop task notification, taskId = " + taskId);
	    }

	    ClusterEvent n = new ClusterEvent(1);
        // Unlike the string-valued events, the task id is sent as a boxed Long.
        n.setAttribute("taskId", new Long(taskId));
	    notificationBus.sendNotification(n);
	}
	
	/**
	 * Notifies all cluster members that a user is online in the given client.
	 * @param userId
	 *            ID of the user
	 * @param clientId
	 *            ID of the client
	 */
	public void castAddOnlineUser(long userId, String clientId) {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember: send 'add to online users' notification, userId = " + userId + ", clientId " + clientId);
	    }

	    ClusterEvent n = new ClusterEvent(10);
        // The user id is sent as a Long and the client id as a String; receivers must read them
        // with those types.
        n.setAttribute("userId", new Long(userId));
        n.setAttribute("clientId", clientId);
	    notificationBus.sendNotification(n);
	}

    /**
     * Notifies all cluster members that a user should be removed from the online users.
     * @param userId
     *            ID of the user
     */
    public void castRemoveOnlineUser(long userId) {
        if(log.isDebugEnabled()) {
            log.debug("ClusterMember: send 'remove from online users' notification, userId = " + userId);
        }

        ClusterEvent n = new ClusterEvent(11);
        // Only the user id is sent; it is not tied to a client.
        n.setAttribute("userId", new Long(userId));
        notificationBus.sendNotification(n);
    }
	
	/**
	 * Notifies other cluster members that contents of context-sensitive guide has been changed.
	 * @param guideType Guide type
	 * @param resourceId Guide resource ID
	 */
	public void castContextGuideChanged(String guideType, long resourceId) {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember: send 'context guide changed' notification, guideType '" + guideType + "' and resourceId " + resourceId);
	    }

	    ClusterEvent n = new ClusterEvent(16);
        // The guide type and resource id together identify the guide that changed.
        n.setAttribute("guideType", guideType);
        n.setAttribute("resourceId", new Long(resourceId));
	    notificationBus.sendNotification(n);
	}

	/**
	 * Notifies other cluster members that context-sensitive guide has been removed.
	 * @param guideType Guide type
	 * @param resourceId Guide resource ID
	 */
	public void castContextGuideRemoved(String guideType, long resourceId) {
	    if(log.isDebugEnabled()) {
	        log.debug("ClusterMember: send 'context guide removed' notification, guideType '" + guideType + "' and resourceId " + resourceId);
	    }

	    ClusterEvent n = new ClusterEvent(16);
        n.setAttribute("guideType", guideType);
        n.setAttribute("resourceId", new Long(resourceId));
	    notificationBus.sendNotification(n);
	}
	
	/**
	 * Looks up the URL recorded by castUploadFile for this name. Any exception is logged at debug
	 * level and gives null, so null means either not recorded or the lookup failed.
	 */
	public String getFileUrl(String fileName) {
	    String fileUrl = null;
        try {
            fileUrl = fileRecordDao.getFileURL(fileName);
        }
        catch(Exception e) {
            log.debug("ClusterMember.getFileURL(): unable to get original location of the file: " + fileName + ":\n" + Utilities.getStackTraceAsString(e));
        }
        if(log.isDebugEnabled()) {
            log.debug("ClusterMember.getFileURL(): return the original location of the file: " + fileUrl);
        }
        	    
	    return fileUrl; 
	}

	/**
	 * Stops the bus and then drops it. Afterwards every cast/send method, isClusterController and
	 * getMembers throws NullPointerException, and so does a second call to shutdown.
	 */
	public void shutdown() {
		if(log.isInfoEnabled()) {
			log.info("ClusterMember shutting down...");
		}
        this.notificationBus.stop();
		this.notificationBus = null;
		if (log.isInfoEnabled()) {
			log.info("ClusterMember shutdown complete.");
		}
	}
	
    /**
     * Runs the same stop-and-clear sequence as shutdown, but while holding this object's lock.
     */
    public synchronized void finialize() {
		if (log.isInfoEnabled()) {
			log.info("ClusterMember shutting down...");
		}
		this.notificationBus.stop();
		this.notificationBus = null;
		if(log.isInfoEnabled()) {
			log.info("ClusterMember shutdown complete.");
		}
    }

    public boolean isClusterController() {
        // Asks the bus whether this node is the coordinator. Only the coordinator does the lock
        // and time work in memberJoined and memberLeft.
        return this.notificationBus.isCoordinator();
    }

	public Vector getMembers() {
	    // Returns an empty Vector before any view exists, so isAlone treats a node that has not
	    // joined as alone.
	    return this.notificationBus.getChannel().getView() != null ? this.notificationBus.getChannel().getView().getMembers() : new Vector();
    }

	
	/**
	 * Returns false for a null or empty IP. Otherwise it compares the string exactly, with no
	 * trimming or case folding, against getOrganization of each LicenseInfo in
	 * SystemGlobals.getHosts and stops at the first match.
	 */
	public boolean isIpAmongMembers(String serverIp){
	    if (Utilities.isNullOrEmpty(serverIp)) return false;
	    boolean ipOccurs = false;
	    ArrayList hosts = SystemGlobals.getHosts();
	    for (int i = 0; i<hosts.size();i++){
	        LicenseInfo info = (LicenseInfo)hosts.get(i);
	        if (log.isDebugEnabled()) {
	            log.debug(String.format("ClusterMember.isIpAmongMembers(): IP: %s, Host IP: %s, same: %s", serverIp, info.getOrganization(), serverIp.equals(info.getOrganization())+""));
	        }
	        if (serverIp.equals(info.getOrganization())){
	            ipOccurs = true;
	            break;
	        }
	    }
	    return ipOccurs;
	}

	/**
	 * Adds the specified ClusterEventListener to the list of listeners that
	 * will respond to events of the specified type.
	 * @param listener The ClusterEventListener to receive events.
	 * @param eventType The type of event to listen for.
	 */
	public void addListener(ClusterEventListener listener, int eventType) {
		// An id of 0 marks a listener that was never registered. Only the first registration
		// assigns an id, so a listener added for several types keeps the same id. Adding the same
		// listener twice for one type puts it in that list twice.
		if(listener.getId() == 0) {
			// the listener has not been registered
			listener.setId(nextUniqueTime());
		}
		ArrayList listeners = (ArrayList)listenersByType.get(eventType);
		listeners.add(listener);
	}
	
	/**
	 * Removes a ClusterEventListener from the list of listeners that will
	 * respond to the specified type of event.
	 * @param listener The ClusterEventListener to remove.
	 * @param eventType The type of event the listener was registered for.
	 */
	public void removeListener(ClusterEventListener listener, int eventType) {
		ArrayList listeners = (ArrayList)listenersByType.get(eventType);
		// Matches by id, not equals, and removes only the first match. A listener added twice for
		// a type needs two removals.
		long uid = listener.getId();
		for(int i=0; i<listeners.size(); i++) {
			if(((ClusterEventListener)listeners.get(i)).getId() == uid) {
				listeners.remove(i);
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.jgroups.blocks.NotificationBus.Consumer#getCache()
	 */
	public Serializable getCache() {
		// Offers no state to the bus; this member shares state through explicit events such as the
		// lock-cache broadcast.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.jgroups.blocks.NotificationBus.Consumer#handleNotification(java.io.Serializable)
	 */
	public void handleNotification(Serializable mesg) {
		// Every message on this bus is cast to ClusterEvent, so any other payload throws
		// ClassCastException here. Dispatch runs on the thread that delivers the notification.
		log.debug("ClusterMember: Received notification: " + mesg);
		dispatchClusterEvent((ClusterEvent) mesg);
	}

	/* (non-Javadoc)
	 * @see org.jgroups.blocks.NotificationBus.Consumer#memberJoined(org.jgroups.Address)
	 */
	public void memberJoined(Address memberAddress) {
	    // Only the coordinator reacts, and only when the view holds more than one member. It
	    // dispatches type 9 locally, broadcasts any lock state found as type 8, dispatches type 23
	    // locally, and then sends the time.
	    boolean isControler = isClusterController();
		log.info("ClusterMessageBus: member joined " + memberAddress);
		log.info("isClusterController = " + isControler);
		if (isControler) {
			if (!isAlone()) {
				if (!isAlone()) {
					log.info("More than one cluster member, send update locks event to all members.");
					// fire 'update locks' event
					ClusterEvent ev = new ClusterEvent(9);
		            // This is a local dispatch only. A type-9 listener can store the current lock
		            // state on the event under "cache", where it is read back just below.
		            dispatchClusterEvent(ev);
		            
					// fetch the locks
		            Serializable locks = (Serializable) ev.getAttribute("cache");

					log.debug( " Current lock cache state: " + locks);
					// When no listener filled "cache", no lock broadcast is sent, but the
					// member-joined dispatch and time sync still run.
					if (locks!=null) {					    
    					// add event to broadcast locks to others
    					ev = new ClusterEvent(8);
    					ev.setAttribute("cache", locks);
                        notificationBus.sendNotification(ev);					    
					}

					log.debug("About to send memberJoined cluster event");
					
					// handle member joined event locally to all listeners
                    ClusterEvent memberJoinedEvent = new ClusterEvent(23);
                    memberJoinedEvent.setAttribute("memberJoined", memberAddress);
                    // Type 23 goes only to local listeners, never over the bus, and it carries the
                    // new member's address.
                    dispatchClusterEvent(memberJoinedEvent);					
					
					// this bit sends time information to all nodes
					castTime();
				}
			}
		}
	}

    public void castOnlineUsers(HashMap onlineUsers) {
        if(log.isDebugEnabled()) {
            log.debug("ClusterMembers.castOnlineUsers() send all online users to all cluster members.");
        }
        ClusterEvent n = new ClusterEvent(12);
        // Sends the whole map in one type-12 event, so receivers get the full set rather than
        // single additions.
        n.setAttribute("onlineUsers", onlineUsers);
        notificationBus.sendNotification(n);        
    }

	/* (non-Javadoc)
	 * @see org.jgroups.blocks.NotificationBus.Consumer#memberLeft(org.jgroups.Address)
	 */
	public void memberLeft(Address memberAddress) {
		log.info("ClusterMessageBus: member left " + memberAddress);
	    boolean isControler = isClusterController();
			log.info("isClusterController = " + isControler);

			// Only the coordinator resends the time, and only while other members remain to
			// receive it.
			if (isControler && !isAlone()) {
				// This bit sends time information to all nodes
				castTime();
			}
	}

	protected void sendMessage(ClusterEvent event) {
		// Sends an already built event as-is, with no logging, for callers that build their own
		// ClusterEvent.
		this.notificationBus.sendNotification(event);
	}

	/**
	 * Initializes the JGroups channel for use.
	 */
    private void joinCluster() {
        // Assigned before the bus starts; the catch below resets it to null if any step fails.
        ClusterMember.instance = this;
		try {
		    channelProperties = SystemGlobals.getProperty("channel.properties.main");
		    
            if (channelProperties == null || channelProperties.trim().equals("")) {
                log.info("ClusterMember.joinCluster(): property channel.properties.main is null or empty, use default channel prooperties.");
                // defaultChannelProperties is an instance field initializer, so it already has its
                // value here even though the constructor body is still running.
                channelProperties = defaultChannelProperties;
            }            
		    
            log.info("Starting NotificationBus with name opinio_bus");
	        // Nodes form one group only if they use the same bus name and compatible channel
	        // properties.
	        this.notificationBus = new NotificationBus("opinio_bus", channelProperties);
	        this.notificationBus.start();
	        this.notificationBus.getChannel().setOpt(3, Boolean.FALSE);
	        this.notificationBus.getChannel().setOpt(5, Boolean.TRUE);
	        // From here on the bus can call handleNotification, memberJoined and memberLeft on
	        // this object.
	        this.notificationBus.setConsumer(this);
	        
	        log.info("isClusterController = " + isClusterController());
	    } catch(Throwable t) {
	        // Catches any Throwable, including Errors, so the caller always sees one
	        // IllegalStateException that carries the cause.
	        Utilities.logException(null, t, "ClusterMember.joinCluster()");
	        instance = null;
	        throw new IllegalStateException("ClusterMember.joinCluster()", t);
	    }
	}
	
	/**
	 * For example, one member in the view gives true, two give false, and no view (an empty
	 * Vector) gives true.
	 */
	final boolean isAlone() {
		Vector v = getMembers();
		if (v != null && v.size() > 1) return false;
		return true;
	}

	/**
	 * Calls listeners in registration order on the caller's thread. It stops at the first listener
	 * that marks the event consumed, so later listeners never see that event.
	 */
	final void dispatchClusterEvent(ClusterEvent event) {
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember.sendClusterEvent() sending locally eventype: " + event.getType());
		}
		ArrayList eventListeners = (ArrayList)listenersByType.get(event.getType());
		if(log.isDebugEnabled()) {
			log.debug("ClusterMember.sendClusterEvent() local eventListeners.size() = " + eventListeners.size());
		}
		// pass the message locally
		for(int i=0; i<eventListeners.size(); i++) {
			((ClusterEventListener)eventListeners.get(i)).handleClusterEvent(event);
			if(event.isConsumed()) {
				return;
			}
		}
	}
	
	/**
	 * Calls are serialized on this object, and each one sleeps at least 1 ms before reading the
	 * clock, so successive ids normally differ. An interrupt ends the sleep early and is ignored.
	 */
	private synchronized long nextUniqueTime() {
		long t = 0;
		try {
			// make sure the times are different enough
			Thread.sleep(1);
		} catch(InterruptedException ie) {}
		t = System.currentTimeMillis();
		return t;
	}
    
    /**
     * Downloads a file URL from another cluster node.
     * @param encodedFileUrl URL-encoded URL of the file that will be downloaded.
     * @param fileChecksum CRC32 checksum of the file at the sender, or null.
     */
    final void downloadFile(final String encodedFileUrl, String fileChecksum) {
        // Copies a file announced by another node into the matching local folder. It skips the
        // download when the local copy's CRC32 matches the sender's checksum.
        log.debug("ClusterMember.downloadFile() encoded file url: " + encodedFileUrl + " with checksum " + fileChecksum);
        
        String fileUrl = null;
		try {
			// Decoded with the system character encoding, so spaces sent as %20 by castUploadFile
			// become spaces again.
			fileUrl = URLDecoder.decode(encodedFileUrl, SystemGlobals.getCharacterEncoding());
		} catch (UnsupportedEncodingException e1) {
		}
        log.debug("ClusterMember.downloadFile() decoded file url: " + fileUrl);

        // Both URL styles need "upload" somewhere in the decoded URL. When it is missing, the
        // method returns after building the download URL and fetches nothing.
        int postUploadIndex = fileUrl.indexOf("upload");
        
        File downloadedFile = null;
        OutputStream fileOut = null;
        BufferedInputStream remoteFile = null;
		// These query parameters decide the URL style: file, s and r together mean the
		// question-folder style, and q supplies the question class for it.
		String fileName = Util.getUrlParamValue(fileUrl, "file");
		String surveyUid = Util.getUrlParamValue(fileUrl, "s");
		String questionUid = Util.getUrlParamValue(fileUrl, "r");
		String qclass = Util.getUrlParamValue(fileUrl, "q");
		File folder = null;
		File baseFolder = null;
		String encodedVersion = null;
		String downloadUrl = null;

        if(!Utilities.isNullOrEmpty(fileName) && !Utilities.isNullOrEmpty(surveyUid) && !Utilities.isNullOrEmpty(questionUid)) {
            // may be a new-style url that relies on survey ID and question UID
            long sid = Long.parseLong(surveyUid);
            long quid = Long.parseLong(questionUid);
            int qcl = Integer.parseInt(qclass);
			// Here folder and baseFolder are the same question folder, so both containment checks
			// test the same boundary.
			folder = FileManager.getQuestionFolder(sid, quid, qcl);
			baseFolder = folder;

			// we also need to URL-encode the decoded file name
			try {
				encodedVersion = URLEncoder.encode(fileName, SystemGlobals.getCharacterEncoding());
			}catch (UnsupportedEncodingException e) {
				log.error("ClusterMember.downloadFile(): error encoding file name: " + e.getMessage() + ". Continuing.");
			}
			// Puts the file name back into the URL encoded, so the HTTP request carries a valid
			// query value.
			downloadUrl = Util.replaceUrlParamValue(fileUrl, "file", encodedVersion);
        }
        else {
            // possibly an old-style url
            fileName = Utilities.getFileNameFromUrl(fileUrl);
            log.debug(String.format("ClusterMember.downloadFile(): file from URL: %s", fileName));
            // Example: for ".../upload/a/b.pdf" this gives filePath "upload/a/b.pdf", and
            // getLastParentFolder turns that into <systemHome>/upload/a. Math.max stops substring
            // from failing when "upload" is absent.
            String filePath = fileUrl.substring(Math.max(postUploadIndex, 0));
            folder = getLastParentFolder(filePath); // file folder
            // system home, resolved the same way as the folders built by getLastParentFolder()
            baseFolder = new File(new File(SystemGlobals.getSystemHome()), "upload").getParentFile();
            
            String origin = fileUrl.substring(0, fileUrl.lastIndexOf("/")) + "/";
            String encodedFileName = null;
    		try {
    			encodedFileName = URLEncoder.encode(fileName, SystemGlobals.getCharacterEncoding());
    			// URLEncoder turns a space into "+", which means a space only in query strings,
    			// not paths. So "my file.pdf" is sent as "my%20file.pdf".
    			encodedFileName = encodedFileName.replace("+", "%20");
    		} catch (UnsupportedEncodingException e) {
    			log.error("ClusterMember.downloadFile(): error encoding file name: " + e.getMessage() + ". Continuing.");
    		}     
			downloadUrl = origin + encodedFileName;
    		log.debug(String.format("ClusterMember.downloadFile(): file URL after encoding of filename: %s", downloadUrl));            
        }
		if(postUploadIndex < 0) {
            log.warn("ClusterMember.downloadFile(): unable to download file from url: download folder is not found in the url: " + downloadUrl);
			return;
		}
        
		try {
		    try
		    {
		        File targetFile = new File(folder, fileName);
		        // Canonical paths resolve ".." and symbolic links, so a name such as "../x" that
		        // leads outside the folder is refused before any write.
		        if(!isInsideFolder(folder, targetFile) || !isInsideFolder(baseFolder, targetFile)) {
		            log.warn("ClusterMember.downloadFile(): unable to download file from url: target file is outside of the download folder: " + downloadUrl);
		            return;
		        }

		        // if the target folder does not exist, it will be created
		        if(!folder.exists()) {
		        	// Creates any missing parent folders too, so a first download into a new
		        	// question folder works.
		        	folder.mkdirs();
		        }
		        
		        // checking if we need download file
		        boolean toDownload = false;
		        
		        // if file does not exist need to download it
		        downloadedFile = targetFile;
		        // There are three cases: a missing file is downloaded, an existing file with a
		        // checksum is compared by CRC32, and an existing file without a checksum is always
		        // downloaded.
		        if(!downloadedFile.exists()) {
		            toDownload = true;
		        }
		        else {
		            if (fileChecksum!=null) {
		                // file exists and we have checksum from file's sender 
		                // need to compare checksum of file's on local machine and from sender 
		                BufferedInputStream in = null;
		                try {
		                    FileInputStream fis = new FileInputStream(downloadedFile);
		                    CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
		                    in = new BufferedInputStream(cis);
		                    byte[] buf = new byte[8192];
		                    // Reads to the end only to feed the CRC32; the bytes themselves are
		                    // thrown away.
		                    while(in.read(buf, 0, 8192) != -1) {
		                    }
		                    
		                    if (cis.getChecksum().getValue() != new Long(fileChecksum).longValue()) {
		                        toDownload = true;
		                        log.debug("ClusterMember.downloadFile(): file has been updated and will be downloaded");
		                    }
		                }
		                catch (Exception e) {
		                    log.error("ClusterMember.downloadFile(): error while checking if file is updated. " + e.getMessage());		                    
		                }
		                finally {
	                        if(in != null) {
                                try {
                                	in.close();
                                }
                                catch(IOException e) {
                                	log.warn("ClusterMember.downloadFile(): unable to close BufferedInputStream " + Utilities.getStackTraceAsString(e));
                                }		                    
		                    }
		                }
		            }
		            else {
		                // file exists but has no checksum
                        // need to download file because we can't compare local file and file from sender  
		                toDownload = true;
		            }
		        }

		        if (toDownload) {
		            // try to download it
		            downloadUrl = downloadUrl + (downloadUrl.contains("?") ? "&" : "?") + "cl=true";
		            log.debug(String.format("ClusterMember.downloadFile(): Now downloading: %s",  downloadUrl));
		            
		            URL remoteUrl = new URL(downloadUrl);
		            remoteFile = new BufferedInputStream(remoteUrl.openStream());

		            // Reads the first byte before opening the output file, so an empty response
		            // leaves an existing local file as it was instead of truncating it.
		            int b = remoteFile.read();
		            if (b != -1) {
		                fileOut = new FileOutputStream(downloadedFile);
		                
		                do {
		                    // Copies one byte at a time; the BufferedInputStream keeps each read
		                    // from going to the network.
		                    fileOut.write(b);
		                    b = remoteFile.read();
		                }
		                while(b != -1);
		                
		                if(log.isDebugEnabled()) {
		                    log.debug("ClusterMember.downloadFile(): File " + downloadUrl + " is successfully downloaded.");
		                }		                
		            }
		            else {
		                log.warn("ClusterMember.downloadFile(): unable to download remote file " + downloadUrl + " returns 0 bytes.");
		            }
		        }
		    }
		    catch(Exception e) {
		        Utilities.logException(null, e, "ClusterMember.downloadFile(): download from another cluster member, file " + downloadUrl + ": error occurred while downloading");
		        try {
		            // Any failure removes the target file, whether it held a partial download or
		            // an older complete copy.
		            downloadedFile.delete();
		        } 
		        catch(Exception ee) {
		            log.warn("ClusterMember.downloadFile(): unable to delete file " + downloadedFile.getAbsolutePath() + Utilities.getStackTraceAsString(e));
		        }
		        
		    }		    
		}
		finally {
	        // Runs on every path, including the early returns, and closes each stream on its own,
	        // so a failure closing one does not skip the other.
	        if(fileOut != null) {
	            try {
	                fileOut.close();
	            }
	            catch(IOException e) {
	                log.warn("ClusterMember.downloadFile(): unable to close FileOutputStream " + Utilities.getStackTraceAsString(e));
	            }
		    }

		    if(remoteFile != null) {
		        try {
		            remoteFile.close();
		        }
		        catch(IOException e) {
		            log.warn("ClusterMember.downloadFile(): unable to close remote file screen." + Utilities.getStackTraceAsString(e));
		        }
		    }
		}
	}
    
    /**
     * Adds a trailing separator so "/a/upload" does not match "/a/upload2/x". A file whose path
     * equals the folder itself also gives false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if(!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Drops the last path segment and rebuilds the rest under the system home. For example,
     * "upload/a/b.pdf" becomes <systemHome>/upload/a. With no slash, the whole string is treated
     * as folder names. StringTokenizer skips empty tokens, so "//" adds no empty folder.
     */
    final File getLastParentFolder(String fileUrl) {
        int lastSlashIndex = fileUrl.lastIndexOf("/");
        
        if(lastSlashIndex < 0) {
            lastSlashIndex = fileUrl.length();
        }
        String parentFolders = fileUrl.substring(0, lastSlashIndex);

        if(log.isDebugEnabled()) {
            log.debug("ClusterMember.getLastParentFolder(): " + "parents=" + parentFolders);
        }
        StringTokenizer st = new StringTokenizer(parentFolders, "/");
        File lastFolder = new File(SystemGlobals.getSystemHome());
        int tokenCount = st.countTokens();
        for(int i = 0; i < tokenCount; i++) {
            String s = st.nextToken();
            lastFolder = new File(lastFolder, s);
        }
        return lastFolder;
    }

    @Override
    public void handleEvent(Event e) {
    	if(e instanceof QuotaValueUpdatedEvent) {
    	    QuotaValueUpdatedEvent quotaUpdated = (QuotaValueUpdatedEvent)e;
    	    // Only quota updates flagged local are broadcast; any other quota update is ignored
    	    // here.
    	    if(!quotaUpdated.isLocal()) {
    	        return;
    	    }
    	    castQuotaValueChanged(quotaUpdated.getSurveyId(), quotaUpdated.getQuotaId(), quotaUpdated.getChangeValue());
    	}
    	// The three type checks are separate ifs, not else-ifs; both respondent events cause a
    	// quota recalculation broadcast for their survey.
    	if(e instanceof RespondentDeletedEvent) {
    	    RespondentDeletedEvent rde = (RespondentDeletedEvent)e;
    	    sendRecalculateQuota(rde.getSurveyId());
    	}
        if(e instanceof RespondentReopenedEvent) {
            RespondentReopenedEvent rue = (RespondentReopenedEvent)e;
            sendRecalculateQuota(rue.getSurveyId());
        }
        
    }
    
    /**
     * Clears the map, records the start time and this node's IP with 0, broadcasts type 21 and
     * then blocks for about 2 seconds. An interrupt cuts the wait short and the map is returned as
     * it stands. Because the method is synchronized, concurrent callers wait their turn rather
     * than clearing the same map mid-test.
     */
    public synchronized HashMap getResponseTestTimes() {
        log.debug("ClusterMember.getResponseTestTimes() called");
        
        responseTestTimes.clear();
        responseTestTimes.put(responseTestStartTimeKey, new Long(System.currentTimeMillis()));
        String ipAddress = getLocalHostAddress();
        if(ipAddress != null) {
            responseTestTimes.put(ipAddress, new Long(0));
        }
        
        sendResponseTestRequest();
        
        try {
            Thread.sleep(2000);
            
        }
        catch(InterruptedException ie) {
            
        }
        
        return responseTestTimes;
    }
    private void sendResponseTestRequest() {
        if(log.isDebugEnabled()) {
            log.debug("ClusterMember: send set request response time test notification");
        }
        // Type 21 has no attributes and is one of the types maintenanceTask is registered for.
        ClusterEvent n = new ClusterEvent(21);
        notificationBus.sendNotification(n);        
    }
    
    /**
     * Strips the port from the channel address text, so "a.b.c.d:7800" becomes "a.b.c.d". Returns
     * null when the channel has no local address yet.
     */
    final String getLocalHostAddress() {
        String ipAddress = null;
        Address channelLocalAddress = notificationBus.getChannel().getLocalAddress();
        if(channelLocalAddress != null) {
            ipAddress = notificationBus.getChannel().getLocalAddress().toString();
        }
        if(ipAddress != null && ipAddress.indexOf(":") > -1) {
            ipAddress = ipAddress.split(":")[0];
        }
        return ipAddress;
    }

    /**
     * The protocol stack used when channel.properties.main is missing or blank. Every node must
     * use a compatible stack to join the same group.
     */
    private String defaultChannelProperties =
        "UDP(mcast_addr=228.8.8.6;mcast_port=45566;ip_ttl=32;mcast_send_buf_size=150000;mcast_recv_buf_size=80000)"
            + ":PING(timeout=2000;num_initial_members=3)"
            + ":MERGE2(min_interval=5000;max_interval=10000)"
            + ":pbcast.FD(timeout=20000)"
            + ":VERIFY_SUSPECT(timeout=1500)"
            + ":pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800)"
            + ":UNICAST(timeout=5000)"
            + ":pbcast.STABLE(desired_avg_gossip=5000)"
            + ":FRAG(frag_size=4096;down_thread=false;up_thread=false)"
            + ":pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=true;print_local_addr=true)"
            + ":pbcast.STATE_TRANSFER";
}
