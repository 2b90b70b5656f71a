/*
 * Runs one ClusterMember.downloadFile call on its own named daemon thread, using the URL and
 * checksum given at construction, and skips it if all threads have already been told to stop.
 */
package com.bridalix.survey.business;

class DownloadThread extends Thread {
    final ClusterMember clusterManager;
    String fileUrl;
    String checksum;

    DownloadThread(ClusterMember clusterManager, String fileUrl, String checksum) {
        this.clusterManager = clusterManager;
        setName("DownloadThread, file " + fileUrl);
        setDaemon(true);
        this.fileUrl = fileUrl;
        this.checksum = checksum;
    }

    @Override
    public void run() {
        if (!SystemGlobals.isAllThreadsStopped())
            this.clusterManager.downloadFile(this.fileUrl, this.checksum);
    }
}
