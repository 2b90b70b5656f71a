/*
 * Carries the fields of the portal screens between the pages and ReportPortalAction. It holds
 * values for one portal, such as id, name, heading, template, authentication settings, creator and
 * URL, plus paging state and the table for the list screen. The action fills these fields in
 * loadPortalForm and reads them back in its save handlers.
 */
package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class ReportPortalForm extends AdminActionForm {

	/**
	 * These three constants are not read by the action shown; authenticationType is copied to and
	 * from the menu's mode as a plain int.
	 */
	public static final int AUTH_TYPE_PRIVATE = 0;
	public static final int AUTH_TYPE_PASSWORD = 2;
	public static final int AUTH_TYPE_PUBLIC = 1;

	private long portalId;
	/**
	 * Backs getPortalName and setPortalName despite its name.
	 */
	private String size;
	private String portalUrl;
	private TableBean portalTable;
	private String portalHeading;
	private String templateName;
	private int authenticationType;

	private String authenticationPassword;

	private String createdBy;
	private ArrayList templates;

	/**
	 * Defaults for the list page: the first page starts at 1 and holds up to 50 rows, unless the
	 * request sets from or range.
	 */
	private int from = 1;
	private int range = 50;

	/**
	 * Stays 0 until the action's RANGE_MODE sets it from the resource count.
	 */
	private long total = 0;

	private MenuList pages;

	private String createdDate;

	private String templateThumbUrl;

	public String getAuthenticationPassword() {
		return authenticationPassword;
	}

	public int getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationPassword(String string) {
		authenticationPassword = string;
	}

	public void setAuthenticationType(int i) {
		authenticationType = i;
	}

	/**
	 * @return the portalHeading
	 */
	public String getPortalHeading() {
		return portalHeading;
	}

	/**
	 * @return the templateName
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * @param portalHeading the portalHeading to set
	 */
	public void setPortalHeading(String portalHeading) {
		this.portalHeading = portalHeading;
	}

	/**
	 * @param templateName the templateName to set
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * @return the portalId
	 */
	public long getPortalId() {
		return portalId;
	}

	/**
	 * @return the size
	 */
	public String getPortalName() {
		// Returns the size field, which setPortalName writes.
		return size;
	}

	public TableBean getPortalTable() {
		return portalTable;
	}

	/**
	 * @param portalId the portalId to set
	 */
	public void setPortalId(long portalId) {
		this.portalId = portalId;
	}

	/**
	 * @param size the size to set
	 */
	public void setPortalName(String size) {
		this.size = size;
	}

	public void setPortalTable(TableBean table) {
		portalTable = table;
	}

	public ArrayList getTemplates() {
		return templates;
	}

	public void setTemplates(ArrayList list) {
		templates = list;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setCreatedDate(String string) {
		createdDate = string;
	}

	public String getTemplateThumbUrl() {
		return templateThumbUrl;
	}

	public void setTemplateThumbUrl(String string) {
		templateThumbUrl = string;
	}

	public String getPortalUrl() {
		return portalUrl;
	}

	public void setPortalUrl(String url) {
		portalUrl = url;
	}

	public int getLastPageIndex() {
		// pages must be set first, as the action's RANGE_MODE does; with three entries this
		// returns 2, and an empty list gives -1.
		return pages.size() - 1;
	}
	
	public int getFrom() {
		return from;
	}


	public void setFrom(int i) {
		from = i;
	}

	public MenuList getPages() {
		return pages;
	}

	public void setPages(MenuList list) {
		pages = list;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int i) {
		range = i;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long l) {
		total = l;
	}
}
