/*
 * A Struts form bean holding pid, rid and rft. addToPortal uses pid to load the menu, rid to open
 * the report, and rid with rft to build the file URL.
 */
package com.bridalix.survey.view.admin;

import org.apache.struts.action.ActionForm;

public class AjaxForm extends ActionForm {

	private long pid;
	
	public long getPid() {
		return pid;
	}
	
	public void setPid(long pid) {
		this.pid = pid;
	}

	private int rft;
	
	public int getRft() {
		return rft;
	}
	
	public void setRft(int rft) {
		this.rft = rft;
	}
	
	private long rid;
	
	public long getRid() {
		return rid;
	}
	
	public void setRid(long rid) {
		this.rid = rid;
	}
}
