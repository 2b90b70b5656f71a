package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * SurveyLookupEvent.
 *
 */
public class SurveyLookupEvent extends AdminEvent {

    /**
     * No survey id is carried. creatorId, groupId and surveyTitle read 0 or null until set, and
     * each may be set without the others.
     */
    private long creatorId;
    private long groupId;
    private String surveyTitle;

    public SurveyLookupEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the surveyTitle.
     */
    public String getSurveyTitle() {
        return surveyTitle;
    }
    /**
     * @param surveyTitle The surveyTitle to set.
     */
    public void setSurveyTitle(String surveyTitle) {
        this.surveyTitle = surveyTitle;
    }

    /**
     * @return Returns the creatorId.
     */
    public long getCreatorId() {
        return creatorId;
    }
    /**
     * @param creatorId The creatorId to set.
     */
    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }
    /**
     * @return Returns the groupId.
     */
    public long getGroupId() {
        return groupId;
    }
    /**
     * @param groupId The groupId to set.
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

}
