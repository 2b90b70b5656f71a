/*
 * Carries an invitation's id, label and enabled flag; the id starts at zero, enabled starts true,
 * and the label starts as a StringTable entry unless a constructor supplies one.
 */
package com.bridalix.survey.business.invitation;

import strings.StringTable;

public class InvitationBean {

	private long id;
	private String label = StringTable.getString(283266);
	private boolean enabled = true;
	
	public InvitationBean() {
		// Empty
	}

	public InvitationBean(String label) {
		this();
		this.label = label;
	}
	
	public InvitationBean(long id) {
		this();
		this.id = id;
	}

	/**
	 * Chains through this(label) and then this(), so the field defaults run before the id is set.
	 */
	public InvitationBean(long id, String label) {
		this(label);
		this.id = id;
	}

	
	public void setId(long id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public long getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}
	

}
