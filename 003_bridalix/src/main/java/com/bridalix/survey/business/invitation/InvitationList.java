/*
 * Keeps the invitations of a survey in an ArrayList in the order they were added.
 */
package com.bridalix.survey.business.invitation;

import java.util.ArrayList;

/**
 * The invitations of a survey, in the order they were added.
 */
public class InvitationList {

	private ArrayList<Invitation> invitations = new ArrayList<Invitation>();

	public void addInvitation(Invitation invitation) {
		invitations.add(invitation);
	}

	/**
	 * getInvitation, get and getInvitationAt all read the same index; an index outside 0..size()−1
	 * throws IndexOutOfBoundsException.
	 */
	public Invitation getInvitation(int index) {
		return invitations.get(index);
	}

	public Invitation get(int index) {
		return invitations.get(index);
	}

	public Invitation getInvitationAt(int index) {
		return invitations.get(index);
	}

	public void remove(int index) {
		invitations.remove(index);
	}

	public int size() {
		return invitations.size();
	}
}
