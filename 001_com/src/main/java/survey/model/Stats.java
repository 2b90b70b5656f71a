package survey.model;

/**
 * Stats are additional statistical data about the survey.
 */

public class Stats implements Cloneable {
    /**
     * The three counts are independent. totalResponses is not derived from the completed and
     * abandoned counts, so they can disagree if set that way.
     */
    private long totalResponses;
    private long completedResponses;
    private long abandonedResponses;
    /**
     * startTime and endTime are stored as given. Nothing checks that the end comes after the
     * start.
     */
    private long startTime;
    /**
     * status is a plain int with no range check.
     */
    private int status;
    private long endTime;

    /**
     * Clones the stats
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // Every field is a primitive, so the shallow copy is complete.
        return super.clone();
    }

    /**
     * Gets the total responses for survey
     * @return
     */

    public long getTotalResponses() {
        return totalResponses;
    }

    /**
     * Gets the total number of completed responses.
     * @return
     */

    public long getCompletedResponses() {
        return completedResponses;
    }

    /**
     * Gets the total number of abandoned responses.
     * @return
     */

    public long getAbandonedResponses() {
        return abandonedResponses;
    }

    /**
     * Gets the start time of recording the stats
     * @return
     */

    public long getStartTime() {
        return startTime;
    }

    /**
     * Gets the status of the stats recording
     * @return
     */

    public int getStatus() {
        return status;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Sets the total number of responses
     * @param totalResponses
     */

    public void setTotalResponses(long totalResponses) {
        this.totalResponses = totalResponses;
    }

    /**
     * Sets the total number of completed responses.
     * @param completedResponses
     */

    public void setCompletedResponses(long completedResponses) {
        this.completedResponses = completedResponses;
    }

    /**
     * Sets the total number of abandoned responses.
     * @param abandonedResponses
     */

    public void setAbandonedResponses(long abandonedResponses) {
        this.abandonedResponses = abandonedResponses;
    }

    /**
     * Sets the start time of the stats recording
     * @param startTime
     */

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the status of stats recording
     * @param status
     */

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets the end time of stats recording.
     * @param endTime
     */

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
