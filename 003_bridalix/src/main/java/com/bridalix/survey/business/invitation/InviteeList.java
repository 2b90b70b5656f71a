package com.bridalix.survey.business.invitation;

/**
 * A stored list of invitees that can be reused for invitations: its name, whether its invitees are
 * shown sorted, and whether addresses already in the list are left out when invitees are added.
 */
public class InviteeList {
	private long inviteeListId;

	private String name;

	private boolean sortOn;

	private boolean removeDuplicateAddresses;

	public InviteeList() {
	}

	public InviteeList(long inviteeListId) {
		this.inviteeListId = inviteeListId;
	}

	public long getInviteeListId() { return inviteeListId; }

	public void setInviteeListId(long inviteeListId) { this.inviteeListId = inviteeListId; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public boolean getSortOn() { return sortOn; }

	public void setSortOn(boolean sortOn) { this.sortOn = sortOn; }

	public boolean getRemoveDuplicateAddresses() { return removeDuplicateAddresses; }

	public void setRemoveDuplicateAddresses(boolean removeDuplicateAddresses) { this.removeDuplicateAddresses = removeDuplicateAddresses; }
}
