/*
 * Runs a daemon background loop on a cluster member that wakes every five minutes until the global
 * stop flag is set. Each pass asks fileRecordDao for the files still to upload under the system
 * key and downloads each through the shared ClusterMember. On the cluster controller it also
 * broadcasts the time now and then, updates the task executor with the current member addresses,
 * and dispatches a type 2 cluster event. Any exception in a pass goes to
 * Utilities.handleException, and the loop carries on.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.jgroups.stack.IpAddress;

class ClusterMemberThread extends Thread {

    final ClusterMember clusterManager;
    boolean firstRun;

    ClusterMemberThread(ClusterMember clusterManager) {
        this.clusterManager = clusterManager;
        setName("ClusterMemberThread");
        setDaemon(true);
        firstRun = true;
    }

    @Override
    public void run() {
        int castTimeInterval = 5;
        int castTime = 0;
        while (!SystemGlobals.isAllThreadsStopped()) {
            try {
                // The sleep comes before the work, so the first pass runs five minutes after
                // start, and the stop flag is checked again after waking.
                sleep(300000); // 5 min
                if (!SystemGlobals.isAllThreadsStopped()) {
                    if (firstRun) {
                        // firstRun is cleared only after this call returns, so if it throws, the
                        // next pass tries it again.
                        this.clusterManager.fileRecordDao.initializeFileRecords(SystemGlobals.getSystemKey());
                        firstRun = false;
                    }
                    HashMap unUploaded = this.clusterManager.fileRecordDao.getFilesToUpload(SystemGlobals.getSystemKey());
                    ClusterMember.log.debug("ClusterMembers$ClusterMemberThread.run() files to upload: " + unUploaded.size());
                    if (unUploaded != null) {
                        // The keys are file URLs and the values are checksums; copying the keys
                        // into a list lets them be read by index.
                        ArrayList arrUrlas = new ArrayList(unUploaded.keySet());
                        for (int x = 0; x < unUploaded.size(); x++) {
                            String fileUrl = (String) arrUrlas.get(x);
                            try {
                                String checksum = (String) unUploaded.get(fileUrl);
                                this.clusterManager.downloadFile(fileUrl, checksum);
                            } catch (NumberFormatException nfe) {
                                // After a NumberFormatException, the same URL is tried once more
                                // with no checksum.
                                this.clusterManager.downloadFile(fileUrl, null);
                            }
                        }
                    }

                    // broadcast my time
                    if (this.clusterManager.isClusterController()) {
                        if (!this.clusterManager.isAlone()) {
                            // castTime cycles 0,1,2,3,4,5 and back to 0, so the time is cast on
                            // the first pass and then on every sixth pass, about every 30 minutes.
                            // The counter moves on every pass, whatever the member's role.
                            if (castTime == 0)
                                this.clusterManager.castTime();
                        }
                    }
                    if (castTime < castTimeInterval)
                        castTime++;
                    else
                        castTime = 0;

                    if (this.clusterManager.isClusterController()) {
                        checkTasks();
                    }
                }
            } catch (Exception e) {
                Utilities.handleException(null, e,
                        "ClusterMembers$ClusterMemberThread.run()");
            }
        }
    }

    private void checkTasks() {
        // Collects each member's host address as a string and hands the list to
        // updateTaskExecutor. If that call fails, the failure is reported and the type 2 event is
        // still dispatched.
        Vector members = this.clusterManager.getMembers();
        ArrayList ips = new ArrayList(members.size());
        for (int x = 0; x < members.size(); x++) {
            IpAddress ipAddress = (IpAddress) members.get(x);
            String ip = ipAddress.getIpAddress().getHostAddress();
            ips.add(ip);
        }
        try {
            this.clusterManager.fileRecordDao.updateTaskExecutor(SystemGlobals.getSystemKey(), ips);
        } catch (Exception e) {
            Utilities.handleException(null, e, "ClusterMember.checkTasks(): unable to updateTaskExecutor");
        }
        ClusterEvent e = new ClusterEvent(2);
        this.clusterManager.dispatchClusterEvent(e);
    }


}
