/*
 * Holds one mutable long id, which stays zero until setId is called.
 */
package com.bridalix.survey.business.invitation;

public class IdHolder {
	private long id;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
}
