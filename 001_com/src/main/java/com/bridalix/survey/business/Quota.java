package com.bridalix.survey.business;

import java.io.Serializable;

/**
 * This class is the quota object.
 */
public class Quota implements Cloneable, Serializable
{
    /**
     * Default quota type.
     */
    public static final int QUOTA_TYPE_DEFAULT = 0;

    /**
     * Value for Index when value is not defined.
     */
    public static final int GROUP_INDEX_NOT_DEFINED = -1;

/* ------------- members ---------------- */
    /**
     * Quotalist contains sub (combined) quota objects.
     */
    private QuotaList quotaList;

    /**
     * Defines the limit of the quota.
     */
    private int quotaLimit;

    /**
     * Contains the current value of the quota.
     */
    private int currentQuotaValue;

    /**
     * Name of the group.
     */
    private String groupName;

    /**
     * Define groupIndex if the quota contains a group.
     */
    private int groupIndex;

    /**
     * Question number which Quota is defined.
     */
    private int questionNumber;

    /**
     * Indicates the type of quota, e.g. QUOTA_TYPE_DEFAULT.
     */
    private int quotaType;

    /**
     * Target question and Target item of the quota.
     */
    private int quotaTargetIndex1, quotaTargetIndex2;

    /**
     * Unique quota ID.
     */
    private long quotaId;

    /**
     * Id of parent and ancestor of the quota.
     */
    private long quotaParentId, quotaAncestorId;

    /**
     * Quota index is the running index inside the list.
     */
    private int quotaIndex;

/* ------------- methods ---------------- */

    /** Creates a Quota with parent and ancestor id and index. */
    public Quota(long parentId, long ancestorId, int index)
    {
        // A quota built here has no sub quotas (quotaList stays null) and question number 0. It
        // starts outside any group (GROUP_INDEX_NOT_DEFINED).
        setQuotaType(QUOTA_TYPE_DEFAULT);
        setQuotaParentId(parentId);
        setQuotaAncestorId(ancestorId);
        setQuotaIndex(index);
        setGroupIndex(GROUP_INDEX_NOT_DEFINED);
    }

    /** Create a Quota with question number, sub quotas, parent id, ancestor id and index. */
    public Quota(int questionNumber, int subQuotas, long parentId, long ancestorId, int index)
    {
        setQuestionNumber(questionNumber);
        // Creates a list of subQuotas null slots to be filled by index. A count of 0 leaves
        // quotaList null.
        initializeSubQuotas(subQuotas);
        setQuotaParentId(parentId);
        setQuotaAncestorId(ancestorId);
        setQuotaIndex(index);
        setQuotaType(QUOTA_TYPE_DEFAULT);
        setGroupIndex(GROUP_INDEX_NOT_DEFINED);
    }

    /** Initialize contained quotas. */
    public void initializeSubQuotas(int noSubQuotas)
    {
        // Zero sub quotas gives no list at all rather than an empty one, so getQuotaList callers
        // must handle null. A negative count fails in the ArrayList constructor inside QuotaList.
        if (noSubQuotas == 0) { quotaList = null; return; }
        quotaList = new QuotaList(noSubQuotas);
    }

    /** Returns a clone of the object. */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so the copy would share the sub quota list. Cloning
        // the list also clones each quota in it, so the whole tree is copied.
        Quota ret = (Quota) super.clone();
        if(quotaList!=null)
        {
            ret.quotaList = (QuotaList) quotaList.clone();
        }
        return ret;
    }

    /** Gets the subquota list. */
    public QuotaList getQuotaList() {
        // This is the live list, not a copy, and it is null when the quota has no sub quotas.
        return quotaList;
    }

    /** Return the limit of the quota. */
    public int getQuotaLimit() {
        return quotaLimit;
    }

    /** Sets quota limit. */
    public void setQuotaLimit(int quotaLimit) {
        this.quotaLimit = quotaLimit;
    }

    /** Return the current value of the quota. */
    public int getCurrentQuotaValue() {
        return currentQuotaValue;
    }

    /**
     * Sets the current value of quota.
     */
    public void setCurrentQuotaValue(int currentQuotaValue) {
        this.currentQuotaValue = currentQuotaValue;
    }

    /**
     * Returns the groupName.
     */
    public String getGroupName()
    {
        return groupName;
    }

    /**
     * Sets the groupName.
     */
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    /**
     * Returns the groupIndex.
     */
    public int getGroupIndex()
    {
        return groupIndex;
    }

    /**
     * Sets the groupIndex.
     */
    public void setGroupIndex(int groupIndex)
    {
        this.groupIndex = groupIndex;
    }

    /**
     * Returns question number to which the quota is defined.
     */
    public int getQuestionNumber()
    {
        return questionNumber;
    }

    /**
     * Sets the questionNumber.
     */
    public void setQuestionNumber(int questionNumber)
    {
        this.questionNumber = questionNumber;
    }

    /**
     * Returns the quota type.
     */
    public int getQuotaType() {
        return quotaType;
    }

    /**
     * Sets the quota type.
     */
    public void setQuotaType(int quotaType) {
        this.quotaType = quotaType;
    }

    /**
     * Returns the quota target question index
     */
    public int getQuotaTargetIndex1() {
        return quotaTargetIndex1;
    }

    /**
     * Sets the quota target question index
     */
    public void setQuotaTargetIndex1(int quotaTargetIndex) {
        this.quotaTargetIndex1 = quotaTargetIndex;
    }

    /**
     * Returns the quota target item index
     */
    public int getQuotaTargetIndex2() {
        return quotaTargetIndex2;
    }

    /**
     * Sets the quota target item index
     */
    public void setQuotaTargetIndex2(int quotaTargetIndex) {
        this.quotaTargetIndex2 = quotaTargetIndex;
    }

     /** Returns the quota id. */
    public long getQuotaId() { return quotaId; }

    /** Sets the quota id. */
    public void setQuotaId(long quotaId) { this.quotaId = quotaId; }

    /** Returns the quota parent id. */
    public long getQuotaParentId() { return quotaParentId; }

    /** Sets the quota parent id. */
    public void setQuotaParentId(long quotaParentId) { this.quotaParentId = quotaParentId; }

    /** Returns the quota ancestor id. */
    public long getQuotaAncestorId() { return quotaAncestorId; }

    /** Sets the quota ancestor id. */
    public void setQuotaAncestorId(long quotaAncestorId) { this.quotaAncestorId = quotaAncestorId; }

    /**
     * Returns the quota index.
     */
    public int getQuotaIndex() {
        return quotaIndex;
    }

    /**
     * Sets the quota index.
     */
    public void setQuotaIndex(int quotaIndex) {
        this.quotaIndex = quotaIndex;
    }


}
