/*
 * Contract for receivers of cluster events, each identified by a settable id.
 */
package com.bridalix.survey.business;

public interface ClusterEventListener {

    void handleClusterEvent(ClusterEvent event);
    void setId (long id);
    long getId ();
}
