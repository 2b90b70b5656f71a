/*
 * Holds the paging and filter settings for one invitation's invitee list; the invitation id is
 * fixed in the constructor and the rest is set through setters. hasFilter lets a caller tell a
 * plain page request from a filtered search.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.util.Utilities;

/**
 * The search criteria for a page of an invitation's invitees: a page (from row, range) and, as
 * the filter proper, parts of name and e-mail address and whether the invitee responded.
 */
public class InviteeFilter {

	private long invitationId;
	/**
	 * fromRow and range default to 0; this class never checks them.
	 */
	private int fromRow;
	private int range;
	private String name;
	private String email;
	private boolean respondedOnly;
	private boolean notRespondedOnly;

	public InviteeFilter(long invitationId) {
		this.invitationId = invitationId;
	}

	public long getInvitationId() { return invitationId; }

	public int getFromRow() { return fromRow; }
	public void setFromRow(int fromRow) { this.fromRow = fromRow; }

	public int getRange() { return range; }
	public void setRange(int range) { this.range = range; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public boolean isRespondedOnly() { return respondedOnly; }
	/**
	 * Both response flags can be set at once; this class does not reject that combination.
	 */
	public void setResponded(boolean responded) { this.respondedOnly = responded; }

	public boolean isNotRespondedOnly() { return notRespondedOnly; }
	public void setNotResponded(boolean notResponded) { this.notRespondedOnly = notResponded; }

	/** True when any criterion beyond the page is set. */
	public boolean hasFilter() {
		// Paging alone does not count; for example name "ann" with both response flags false
		// returns true, while fromRow 50 with nothing else set returns false.
		return !Utilities.isNullOrEmpty(name) || !Utilities.isNullOrEmpty(email) || respondedOnly || notRespondedOnly;
	}
}
