package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Quota updated
 *
 */
public class 	QuotaValueUpdatedEvent extends SurveyEvent {

    /**
     * quotaId reads 0 until set.
     */
    private long quotaId;
    /**
     * local is false until setLocal is called.
     */
    private boolean local;
    /**
     * changeValue is an int and may be negative. No range is enforced here.
     */
    private int changeValue;

    public QuotaValueUpdatedEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the local.
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * @param aLocal The local to set.
     */
    public void setLocal(boolean aLocal) {
        local = aLocal;
    }
    /**
     * @return Returns the quotaId.
     */
    public long getQuotaId() {
        return quotaId;
    }

    /**
     * @param aQuotaId The quotaId to set.
     */
    public void setQuotaId(long aQuotaId) {
        quotaId = aQuotaId;
    }

    /**
     * @return Returns the changeValue.
     */
    public int getChangeValue() {
        return changeValue;
    }

    /**
     * @param aChangeValue The changeValue to set.
     */
    public void setChangeValue(int aChangeValue) {
        changeValue = aChangeValue;
    }
}
