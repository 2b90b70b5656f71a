package com.bridalix.survey.bean;

/**
 * One survey respondent. Each date is held both as a long and as a preformatted string; the pairs
 * are set separately and nothing keeps them in step.
 */
public class RespondentBean {
	private long respondentId;
	private long entryDate;
	private long completedDate;
	private String entryDateString;
	private String completedDateString;	
	private String email;
	private long inviteeId;
	
	/**
	 * Package-private, so classes in this package can read and write it directly, bypassing the
	 * accessors. The accessors are getIsSelected and setIsSelected, so bean introspection names
	 * the property isSelected, not selected.
	 */
	boolean isSelected;	
		
	/*
	 * @method - setRespondentId
	 * @params - respondentId
	 * */
	public void setRespondentId(long respondentId)
	{
		this.respondentId = respondentId;
	}
	/*
	 * @method - setEntryDate
	 * @params - entryDate
	 * */	
	public void setEntryDate(long entryDate)
	{
		this.entryDate = entryDate;
	}
	/*
	 * @method - setCompletedDate
	 * @params - completedDate
	 * */		
	public void setCompletedDate(long completedDate)
	{
		this.completedDate = completedDate;
	}
	/*
	 * @method - setEmail
	 * @params - email
	 * */		
	public void setEmail(String email)
	{
		this.email = email;
	}
	/*
	 * @method - setInviteeId
	 * @params - inviteeId
	 * */		
	public void setInviteeId(long inviteeId)
	{
		this.inviteeId = inviteeId;
	}

	/*
	 * @method - getRespondentId
	 * @return - respondentId
	 * */	
	public long getRespondentId()
	{
		return respondentId;
	}
	/*
	 * @method - getEntryDate
	 * @return - entryDate
	 * */		
	public long getEntryDate()
	{
		return entryDate;
	}
	/*
	 * @method - getCompletedDate
	 * @return - completedDate
	 * */		
	public long getCompletedDate()
	{
		return completedDate;
	}
	/*
	 * @method - getEmail
	 * @return - email
	 * */		
	public String getEmail()
	{
		return email;
	}
	/*
	 * @method - getInviteeId
	 * @return - inviteeId
	 * */		
	public long getInviteeId()
	{
		return inviteeId;
	}
	
	public String getCompletedDateString() {
		return completedDateString;
	}
	public void setCompletedDateString(String completedDateString) {
		this.completedDateString = completedDateString;
	}
	public String getEntryDateString() {
		return entryDateString;
	}
	public void setEntryDateString(String entryDateString) {
		this.entryDateString = entryDateString;
	}
	/**
	 * @return Returns the isSelected.
	 */
	public boolean getIsSelected() {
		return isSelected;
	}
	/**
	 * @param isSelected The isSelected to set.
	 */
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	

}
