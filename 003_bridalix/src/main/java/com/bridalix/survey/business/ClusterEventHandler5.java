package com.bridalix.survey.business;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.QuotaValueUpdatedEvent;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Routes cluster events to a handler per event type. Types not listed in the switch are ignored
 * and left unconsumed.
 */
class ClusterEventHandler5 implements ClusterEventListener {

    final ClusterMember clusterManager;
    long clusterMemberId;

    ClusterEventHandler5(ClusterMember clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public void setId(long id) {
        this.clusterMemberId = id;
    }

    @Override
    public long getId() {
        return this.clusterMemberId;
    }

    @Override
    public void handleClusterEvent(ClusterEvent e) {
        if (ClusterMember.log.isDebugEnabled())
            ClusterMember.log.debug("ClusterMember.handleEvent() called");
        // Any exception from a handler is passed to Utilities.handleException with the event type,
        // so it never propagates out of handleClusterEvent.
        try {
            switch (e.getType()) {
                case 3: // set time
                    this.handleSetTimeEvent(e);
                    break;
                case 7: // upload file
                    this.handleUploadFileEvent(e);
                    break;
                case 19: // delete file
                    this.handleDeleteFileEvent(e);
                    break;
                case 21: // response time test
                    ClusterMember.log.debug("ClusterMember.EVENT_RESPONSE_TIME_TEST");
                    this.handleResponseTimeTest(e);
                    break;
                case 22: // response time test reply
                    ClusterMember.log.debug("ClusterMember.EVENT_RESPONSE_TIME_TEST_REPLY");
                    this.handleResponseTimeTestReply(e);
                    break;
                case 24: // quota value updated
                    ClusterMember.log.debug("ClusterEvent.EVENT_QUOTA_VALUE_UPDATED");
                    this.handleQuotaValueUpdatedEvent(e);
                    break;

            }
        } catch (Exception ee) {
            Utilities.handleException(null, ee,
                    "ClusterMember.ClusterEventHandler.handleEvent(): Unable to handle event type " + e.getType());
        }
    }

    /**
     * Called when a reply to a test has arrived.
     */
    private void handleResponseTimeTestReply(ClusterEvent e) {
        String ipAddress = (String) e.getAttribute("ipAddress");
        // The start time is kept in the same map as the per-address results, under the key
        // "responseTestStartTime". Elapsed millis is now minus start: a start of 1000 and a reply
        // at 1250 store 250 for that address. With no start entry, unboxing throws and the catch
        // in handleClusterEvent handles it.
        long t = ((Long) this.clusterManager.responseTestTimes.get("responseTestStartTime")).longValue();
        t = System.currentTimeMillis() - t;
        this.clusterManager.responseTestTimes.put(ipAddress, new Long(t));
    }

    /**
     * Called when response time test is received.
     */
    private void handleResponseTimeTest(ClusterEvent e) {
        // cast a response with my ip address
        if (ClusterMember.log.isDebugEnabled())
            ClusterMember.log.debug("ClusterMember: send reply to response time test");
        // The reply is type 22, which handleClusterEvent routes to handleResponseTimeTestReply on the
        // receiving members.
        ClusterEvent r = new ClusterEvent(22);
        String myAddress = this.clusterManager.getLocalHostAddress();
        // No reply is sent when the local address cannot be determined.
        if (myAddress != null) {
            r.setAttribute("ipAddress", myAddress);
            this.clusterManager.notificationBus.sendNotification(r);
        }
    }


    /**
     * Called when UPLOAD event is received.
     */
    private void handleUploadFileEvent(ClusterEvent e) {
        String fileUrl = (String) e.getAttribute("fileUrl");
        String checksum = (String) e.getAttribute("checksum");
        // A missing URL returns early and leaves the event unconsumed.
        if (Utilities.isNullOrEmpty(fileUrl)) {
            ClusterMember.log.warn("ClusterMember.handleEvent() unable to upload file from url: url is null");
            return;
        }
        // The download runs on its own daemon thread so event handling is not blocked. The event
        // is marked consumed as soon as the thread starts, not when the download finishes.
        DownloadThread t = new DownloadThread(this.clusterManager, fileUrl, checksum);
        t.start();

        e.markConsumed();
        ClusterMember.log.debug("ClusterEventHandler.handleEvent: upload file " + fileUrl + " with checksum " + checksum);
    }

    /**
     * Called when DELETE event is received.
     */
    private void handleDeleteFileEvent(ClusterEvent e) {
        String deleteFileUrl = (String) e.getAttribute("fileUrl");
        if (Utilities.isNullOrEmpty(deleteFileUrl)) {
            ClusterMember.log.warn("ClusterMember.handleEvent() unable to delete file: url is null");
            return;
        }
        String deleteFileName = Utilities.getFileName(deleteFileUrl);
        // The file is rebuilt from the URL's last parent folder and its file name.
        File toDelete = new File(this.clusterManager.getLastParentFolder(deleteFileUrl), deleteFileName);
        if (ClusterMember.log.isDebugEnabled()) {
            ClusterMember.log.debug("ClusterMember.handleDeleteFileEvent(): deleteFileUrl  =" + deleteFileUrl);
            ClusterMember.log.debug("ClusterMember.handleDeleteFileEvent(): deleteFileName =" + deleteFileName);
            ClusterMember.log.debug("ClusterMember.handleDeleteFileEvent(): toDelete       =" + toDelete.getAbsolutePath());
        }
        // This is checked before the existence test and any deletion, so a name that canonicalizes
        // outside its folder deletes nothing.
        if (!isWithinParentFolder(toDelete)) {
            ClusterMember.log.warn("ClusterMember.handleEvent() unable to delete file: " + deleteFileName + " is outside its folder");
            return;
        }
        if (!toDelete.exists()) {
            ClusterMember.log.debug("ClusterMember.handleDeleteFileEvent(): file to delete does not exist.");
            return;
        }
        // File.delete() fails on a non-empty directory, so the directory is emptied first.
        if (toDelete.isDirectory()) {
            ClusterMember.log.debug("ClusterMember.handleDeleteFileEvent(): file " + deleteFileName + " is a directory, empty the folder..");
            FileManager.deleteRecursively(toDelete);
        }
        // A failed delete is only logged. The event is still marked consumed.
        if (!toDelete.delete()) {
            ClusterMember.log.debug("ClusterMember.handleDeleteFileEvent(): file " + deleteFileName + " was NOT deleted.");
        }
        e.markConsumed();
        ClusterMember.log.debug("ClusterEventHandler.handleDeleteFileEvent: file deleted " + deleteFileUrl);
    }

    /**
     * Returns true if the file resolves to an entry inside the folder it was created in.
     */
    private static boolean isWithinParentFolder(File file) {
        // Resolving to an absolute file first gives a relative path a parent.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            return false;
        }
        try {
            String base = parent.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling with a shared prefix from matching, e.g. base
            // "/data/up/" does not prefix "/data/upload/x".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // The length check rejects a target that is the folder itself.
            return target.startsWith(base) && target.length() > base.length();
        } catch (IOException ex) {
            // If a path cannot be canonicalized, the file is treated as outside the folder.
            return false;
        }
    }

    /**
     * Called when SETTIME is received.
     */
    private void handleSetTimeEvent(ClusterEvent e) {
        Long longTime = (Long) e.getAttribute("time");
        if (ClusterMember.log.isDebugEnabled()) {
            // The dates are formatted only when debug logging is on.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL, new Locale("en"));
            Date elTime = new Date(TimeUtil.getLongTime());
            Date toset = new Date(longTime.longValue());
            ClusterMember.log.debug("ClusterMember.setTime() Update local system time from " + df.format(elTime) + " to "
                    + df.format(toset));
        }
        TimeUtil.setLongTime(longTime);
        e.markConsumed();
    }

    /**
     * Called when EVENT_QUOTA_VALUE_UPDATED is received.
     */
    private void handleQuotaValueUpdatedEvent(ClusterEvent e) {
        Long surveyId = (Long) e.getAttribute("surveyId");
        Long itemId = (Long) e.getAttribute("quotaId");
        Integer changeValue = (Integer) e.getAttribute("quotaChangeValue");
        if (ClusterMember.log.isDebugEnabled())
            ClusterMember.log.debug("ClusterMember.quotaValueUpdated(): surveyId: " + surveyId + ", quotaId: " + itemId + ", changeValue: " + changeValue);
        // The update is re-published on the local event bus. setLocal(false) marks it as received
        // from the cluster rather than raised on this member.
        QuotaValueUpdatedEvent quotaEvent = new QuotaValueUpdatedEvent(null);
        quotaEvent.setSurveyId(surveyId);
        quotaEvent.setQuotaId(itemId);
        quotaEvent.setChangeValue(changeValue);
        quotaEvent.setLocal(false);
        // A missing surveyId fails on unboxing here, and the exception is handled in handleClusterEvent.
        EventBusManager.instance().send(quotaEvent, 0, 13, surveyId.longValue());

        e.markConsumed();
    }


}
