/*
 * Holds the state of one admin screen for a report portal: its id, name, URL, heading and
 * template, who created it and when, its authentication settings with the list of login plugins,
 * and a paged table of portals. The values move through plain getters and setters with no checks,
 * so any validation has to happen before they reach this form. The paging fields (from, range,
 * total and pages) work as a group to describe which slice of the table is shown. getLastPageIndex
 * is the only member that computes a value instead of returning a stored one, and it reads pages,
 * so pages must be set before it is called.
 */
package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class ReportPortalForm extends AdminActionForm
{
    /**
     * Codes that authenticationType can take. The plugin code is declared as the String "3", while
     * the other three are ints.
     */
    public static final int AUTH_TYPE_PRIVATE = 0;
    public static final int AUTH_TYPE_PASSWORD = 2;
    public static final int AUTH_TYPE_PUBLIC = 1;
    public static final String AUTH_TYPE_PLUGIN = "3";

    private long portalId;

    private String portalName;

    private String portalUrl;

    private TableBean portalTable;

    private String portalHeading;

    private String templateName;

    /**
     * Starts at 0, which equals AUTH_TYPE_PRIVATE, until a setter assigns another value.
     */
    private int authenticationType;

    private String authenticationPassword;

    private String authPluginClass;

    private boolean authPluginsExists;

    /**
     * Raw list, so nothing here fixes the type of its elements. The same holds for templates
     * below.
     */
    private ArrayList reportPortalLoginPluginList;

    private String createdBy;

    /**
     * Kept as text exactly as supplied; this form does no date parsing or formatting.
     */
    private String createdDate;

    private String templateThumbUrl;

    private ArrayList templates;

    /**
     * Default paging window: from starts at 1, range is 50 rows, and total stays 0 until it is
     * set.
     */
    private int from = 1;

    private int range = 50;

    private long total = 0;

    /**
     * Stays null until setPages runs. getLastPageIndex needs it to be non-null.
     */
    private MenuList pages;

    public String getAuthenticationPassword()
    {
        return authenticationPassword;
    }

    public int getAuthenticationType()
    {
        return authenticationType;
    }

    public void setAuthenticationPassword(String authenticationPassword)
    {
        this.authenticationPassword = authenticationPassword;
    }

    public void setAuthenticationType(int authenticationType)
    {
        this.authenticationType = authenticationType;
    }

    public boolean getAuthPluginsExists()
    {
        return authPluginsExists;
    }

    public void setAuthPluginsExists(boolean authPluginsExists)
    {
        this.authPluginsExists = authPluginsExists;
    }

    public void setAuthPluginClass(String authPluginClass)
    {
        this.authPluginClass = authPluginClass;
    }

    public String getAuthPluginClass()
    {
        return authPluginClass;
    }

    public ArrayList getReportPortalLoginPluginList()
    {
        return reportPortalLoginPluginList;
    }

    public void setReportPortalLoginPluginList(ArrayList reportPortalLoginPluginModules)
    {
        this.reportPortalLoginPluginList = reportPortalLoginPluginModules;
    }

    public String getPortalHeading()
    {
        return portalHeading;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public void setPortalHeading(String portalHeading)
    {
        this.portalHeading = portalHeading;
    }

    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public long getPortalId()
    {
        return portalId;
    }

    public String getPortalName()
    {
        return portalName;
    }

    public TableBean getPortalTable()
    {
        return portalTable;
    }

    public void setPortalId(long portalId)
    {
        this.portalId = portalId;
    }

    public void setPortalName(String portalName)
    {
        this.portalName = portalName;
    }

    public void setPortalTable(TableBean portalTable)
    {
        this.portalTable = portalTable;
    }

    public ArrayList getTemplates()
    {
        return this.templates;
    }

    public void setTemplates(ArrayList templates)
    {
        this.templates = templates;
    }

    public String getCreatedBy()
    {
        return this.createdBy;
    }

    public String getCreatedDate()
    {
        return this.createdDate;
    }

    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
    }

    public String getTemplateThumbUrl()
    {
        return templateThumbUrl;
    }

    public void setTemplateThumbUrl(String templateThumbUrl)
    {
        this.templateThumbUrl = templateThumbUrl;
    }

    public String getPortalUrl()
    {
        return portalUrl;
    }

    public void setPortalUrl(String portalUrl)
    {
        this.portalUrl = portalUrl;
    }

    public int getLastPageIndex()
    {
        // Returns the zero-based index of the last page entry. For example, a MenuList with 3
        // entries gives 2 and an empty one gives -1. If pages is still null, this throws a
        // NullPointerException.
        return pages.size() - 1;
    }

    public int getFrom()
    {
        return from;
    }

    public void setFrom(int from)
    {
        this.from = from;
    }

    public MenuList getPages()
    {
        return pages;
    }

    public void setPages(MenuList pages)
    {
        this.pages = pages;
    }

    public int getRange()
    {
        return range;
    }

    public void setRange(int range)
    {
        this.range = range;
    }

    public long getTotal()
    {
        return total;
    }

    public void setTotal(long total)
    {
        this.total = total;
    }

}
