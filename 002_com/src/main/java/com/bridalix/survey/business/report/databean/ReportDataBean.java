package com.bridalix.survey.business.report.databean;

/**
 * Survey-level respondent and invitee totals. All fields are primitives, so super.clone() gives a
 * fully independent copy.
 */
public class ReportDataBean implements Cloneable
{
	private long completedRespondentCount;
	private long inProgressRespondentCount;
	private long inviteeCount;
	private long inviteeCountResponded;
	/**
	 * Stored as given. Nothing in this class derives it from the counts, so the caller must keep
	 * it consistent with them.
	 */
	private int responseRate;
	private long totalRespondentCount;
		
	/**
	 * No deep copy is needed because no field refers to another object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
	    return super.clone();
	}


	/**
	 * @return Returns the completedRespondentCount.
	 */
	public long getCompletedRespondentCount()
	{
		return completedRespondentCount;
	}
	/**
	 * @return Returns the inProgressRespondentCount.
	 */
	public long getInProgressRespondentCount()
	{
		return inProgressRespondentCount;
	}
	/**
	 * @return Returns the inviteeCount.
	 */
	public long getInviteeCount()
	{
		return inviteeCount;
	}
	/**
	 * @return Returns the inviteeCountResponded.
	 */
	public long getInviteeCountResponded()
	{
		return inviteeCountResponded;
	}
	/**
	 * @return Returns the responseRate.
	 */
	public int getResponseRate()
	{
		return responseRate;
	}
	/**
	 * @return Returns the totalRespondentCount.
	 */
	public long getTotalRespondentCount()
	{
		return totalRespondentCount;
	}
	/**
	 * @param completedRespondentCount The completedRespondentCount to set.
	 */
	public void setCompletedRespondentCount(long completedRespondentCount)
	{
		this.completedRespondentCount = completedRespondentCount;
	}
	/**
	 * @param inProgressRespondentCount The inProgressRespondentCount to set.
	 */
	public void setInProgressRespondentCount(long inProgressRespondentCount)
	{
		this.inProgressRespondentCount = inProgressRespondentCount;
	}
	/**
	 * @param inviteeCount The inviteeCount to set.
	 */
	public void setInviteeCount(long inviteeCount)
	{
		this.inviteeCount = inviteeCount;
	}
	/**
	 * @param inviteeCountResponded The inviteeCountResponded to set.
	 */
	public void setInviteeCountResponded(long inviteeCountResponded)
	{
		this.inviteeCountResponded = inviteeCountResponded;
	}
	/**
	 * @param responseRate The responseRate to set.
	 */
	public void setResponseRate(int responseRate)
	{
		this.responseRate = responseRate;
	}
	/**
	 * @param totalRespondentCount The totalRespondentCount to set.
	 */
	public void setTotalRespondentCount(long totalRespondentCount)
	{
		this.totalRespondentCount = totalRespondentCount;
	}
}
