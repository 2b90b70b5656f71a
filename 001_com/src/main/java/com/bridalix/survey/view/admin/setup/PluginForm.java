/*
 * Holds the state of a Struts admin page for setting up plugins: the plugin title, class name,
 * HTML, status message and help URL, a function number and name, a table of plugins, the original
 * query string, two flags, and a list of uploaded files. Struts fills it through the setters and
 * the page reads it back through the getters. The upload list is created lazily by any of the
 * three indexed accessors, so it is not null after one of them runs.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

import org.apache.struts.upload.FormFile;

/**
 * Form bean for Struts.
 */
public final class PluginForm extends AdminActionForm {
    /**
     * The five string fields start empty rather than null, so their getters return "" before any
     * setter runs; functionName and origQueryString start null.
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
    // indexed property holding the uploaded files
    private ArrayList uploadFiles;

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
        return plugins;
    }

    public void setPlugins(TableBean b) {
        plugins = b;
    }

    public int getFunctionNo() {
        return this.functionNo;
    }

    public void setFunctionNo(int n) {
        this.functionNo = n;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public void setFunctionName(String name) {
        this.functionName = name;
    }

    public boolean getIsOldProcessSetup() {
        return isOldProcessSetup;
    }

    public void setIsOldProcessSetup(boolean b) {
        isOldProcessSetup = b;
    }

    public String getOrigQueryString() {
        return origQueryString;
    }

    public void setOrigQueryString(String origQueryString) {
        this.origQueryString = origQueryString;
    }

    public boolean getIsMultipartForm() {
        return isMultipartForm;
    }

    public void setIsMultipartForm(boolean b) {
        isMultipartForm = b;
    }

    /**
     * Returns the live list, creating it on first call, so changes made by callers show up in this
     * form.
     */
    public ArrayList getPlugin_uploadFiles() {
        if (uploadFiles == null) {
            uploadFiles = new ArrayList();
        }
        return uploadFiles;
    }

    public FormFile getPlugin_uploadFiles(int i) {
        if (uploadFiles == null) {
            uploadFiles = new ArrayList();
        }
        // An index past the end gives null instead of throwing; with two files stored, index 2
        // gives 2 + 1 > 2, so null.
        return i + 1 > uploadFiles.size() ? null : (FormFile) uploadFiles.get(i);
    }

    public void setPlugin_uploadFiles(int i, FormFile file) {
        if (uploadFiles == null) {
            uploadFiles = new ArrayList();
        }
        // An index at or past the end appends the file rather than placing it at that index, so on
        // an empty list setting index 3 stores the file at index 0; indices inside the list
        // replace the entry.
        if (i + 1 > uploadFiles.size()) {
            uploadFiles.add(file);
        } else {
            uploadFiles.set(i, file);
        }
    }

    /**
     * Reports 0 without creating the list when no file has been set.
     */
    public int getPlugin_uploadFilesSize() {
        int n = 0;
        if (uploadFiles != null) {
            n = uploadFiles.size();
        }
        return n;
    }
}
