/*
 * Carries the portal id, report id and report file type that addToPortal reads; Struts binds them
 * from request parameters named pid, rid and rft.
 */
package com.bridalix.survey.view.admin;

import org.apache.struts.action.ActionForm;

public class AjaxForm extends ActionForm {

	/** Report portal id */
	private long portalId;
	private long reportId;
	private int reportFileType;

	public long getPid() {
		return portalId;
	}
	public int getRft() {
		return reportFileType;
	}
	public long getRid() {
		return reportId;
	}
	public void setPid(long pid) {
		portalId = pid;
	}
	public void setRft(int rft) {
		reportFileType = rft;
	}
	public void setRid(long rid) {
		reportId = rid;
	}
}
