/*
 * Holds the plugin setup page's values: its text fields, the plugin table and the uploaded plugin
 * files, passed between the page and its action. One upload goes through plugin_uploadFile.
 * Several uploads go through the indexed plugin_uploadFiles accessors, which create the list on
 * first use so indexed binding can start with no list.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

import org.apache.struts.upload.FormFile;

public final class PluginForm extends AdminActionForm {
	/**
	 * These five text fields start as empty strings, so their getters return "" rather than null
	 * until a setter runs.
	 */
	private String html = "";
	private String statusMessage = "";
	private String pluginTitle = "";
	private String pluginClassName = "";
	private String helpUrl = "";

	private int functionNo;
	private String functionName;
	private String origQueryString;
	private boolean isOldProcessSetup;
	private TableBean plugins;

	private boolean isMultipartForm;
	private FormFile plugin_uploadFile;
	/**
	 * The indexed accessors and the list getter create this list on first use. It can hold null
	 * gaps when indexes are set out of order.
	 */
	private ArrayList plugin_uploadFiles; //use this if multiple files

	public void setPluginClassName(String pluginClassName) {
		this.pluginClassName = pluginClassName;
	}

	public String getPluginClassName() {
		return this.pluginClassName;
	}

	public void setPluginTitle(String pluginTitle) {
		this.pluginTitle = pluginTitle;
	}

	public String getPluginTitle() {
		return this.pluginTitle;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return this.html;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public String getHelpUrl() {
		return this.helpUrl;
	}

	public TableBean getPlugins() {
		return this.plugins;
	}

	public void setPlugins(TableBean plugins) {
		this.plugins = plugins;
	}

	public int getFunctionNo() {
		return functionNo;
	}

	public void setFunctionNo(int functionNo) {
		this.functionNo = functionNo;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	/**
	 * Because of the get prefix, the bean property name is isOldProcessSetup, and a page must bind
	 * to that name.
	 */
	public boolean getIsOldProcessSetup() {
		return isOldProcessSetup;
	}

	public void setIsOldProcessSetup(boolean isOldProcessSetup) {
		this.isOldProcessSetup = isOldProcessSetup;
	}

	public String getOrigQueryString() {
		return origQueryString;
	}

	public void setOrigQueryString(String origQueryString) {
		this.origQueryString = origQueryString;
	}


	/****** Upload files **/
	public boolean getIsMultipartForm() {
		return isMultipartForm;
	}
	public void setIsMultipartForm(boolean isMultipartForm) {
		this.isMultipartForm = isMultipartForm;
	}

	/**
	 * Creates the list on the first call, so callers get a list they can read or add to even
	 * before any upload is bound.
	 */
	public ArrayList getPlugin_uploadFiles() {
		if (plugin_uploadFiles == null) {
			plugin_uploadFiles = new ArrayList();
		}
		return plugin_uploadFiles;
	}
	public FormFile getPlugin_uploadFiles(int index) {
		if (plugin_uploadFiles == null) {
			plugin_uploadFiles = new ArrayList();
		}
		FormFile s = null;
		// An index at or past the end returns null instead of throwing. With three files stored,
		// index 3 gives 3 + 1 > 3 and returns null.
		if ((index + 1) > plugin_uploadFiles.size()) {
			return null;
		} else {
			s = (FormFile) plugin_uploadFiles.get(index);
		}
		return s;
	}
	/**
	 * An index past the end pads the list with nulls up to that position. Setting index 5 on an
	 * empty list stores it at position 5, so positions match whatever order indexes arrive in.
	 */
	public void setPlugin_uploadFiles(int index, FormFile value) {
		if (plugin_uploadFiles == null) {
			plugin_uploadFiles = new ArrayList();
		}
		while ((index + 1) > plugin_uploadFiles.size()) {
			plugin_uploadFiles.add(null);
		}
		plugin_uploadFiles.set(index, value);
	}
	/**
	 * Unlike the other list accessors, this one does not create the list; it reports 0 while the
	 * list is still null.
	 */
	public int getPlugin_uploadFilesSize() {
		int size = 0;
		if (plugin_uploadFiles != null) {
			size = plugin_uploadFiles.size();
		}
		return size;
	}

	// use the following methods if we're using single file upload
	public FormFile getPlugin_uploadFile() {
		return plugin_uploadFile;
	}
	public void setPlugin_uploadFile(FormFile plugin_uploadFile) {
		this.plugin_uploadFile = plugin_uploadFile;
	}

}
