/*
 * Holds the fields of the invitation admin screens as one Struts form bean: which survey and
 * invitation is being worked on, how invitees are added (typed in manually, picked from invitee
 * lists, imported from a file or URL, or taken from sample definitions), reminder mail fields,
 * export choices, and paging state. The shown getters and setters store and return values as
 * given, with no checks or copies. The constructor is the only code here that builds data: it
 * fills contentTypeList with two entries. Paging depends on setPages being called before
 * getLastPageIndex.
 */
package com.bridalix.survey.view.admin.invitation;

import strings.StringTable;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

import org.apache.struts.upload.FormFile;

public class InviteeForm extends AdminActionForm {

    // export option types	
    public static final int EXPORT_ALL_INVITEES = 0;
    public static final int EXPORT_RESPONDED_INVITEES = 1;
    public static final int EXPORT_NOT_RESPONDED_INVITEES = 2;
    public static final int EXPORT_ERROR_INVITEES = 3;

    private long surveyId;
    /**
     * The text fields that start as "" give a page an empty value rather than null before any
     * setter runs; fields without an initializer, such as fromName, importURL or exportEmail,
     * start as null.
     */
    private String surveyName = "";
	private long invitationId;
	private long inviteeId;
	private String invitationName = "";
	private String invitees = "";
	private String  inviteeEmail = "";
	private String inviteeName = "";
	private String inviteeAttributes = "";
	private long inviteeCount;
    /**
     * Null until setInviteeLists is called; the shown code never creates this list itself.
     */
    private ArrayList inviteeLists;
    /**
     * Under JavaBeans naming, getIsInviteeManual exposes a property called "isInviteeManual", not
     * "inviteeManual", so pages and request parameters must use the "is" prefix. The four source
     * flags are independent, and nothing here stops more than one of them from being true.
     */
    private boolean isInviteeManual;
	private boolean isInviteeList;
	private boolean isInviteeImport;
	private boolean isSampleDefinition;
	/**
	 * Ids submitted for the chosen invitee lists; null until set, and the getter hands back this
	 * same array, so a caller's changes show up in the form.
	 */
	private long[] inviteeListIds;

	/* To select which of the samples to use for inveting respondents. */
	private ArrayList sampleDefinitions;
	private long[] sampleDefinitionIds;

    /**
     * Uploaded file bound by Struts multipart handling; it is used together with importType,
     * importURL and the two delimiter fields.
     */
    private FormFile importFile;
    private String importURL;
    private int importType;

    private String fromName;
    private String fromEmail;
    private String reminderSubject;
    private String reminderMessage;

	private String delimiterEntered;
	private String delimiterInFile;
	private TableBean inviteeTable;
	
	private String contentType = "";
	private ArrayList contentTypeList;

    private String warningReminderText;

	private String exportEmail;
	private int exportType;
	private boolean exportIncludeInviteeLink;

	/**
	 * Paging defaults are from 1, range 50 and total 0 until an action overwrites them.
	 */
	private int from = 1;
	private int range = 50;
	private long total = 0;
	/**
	 * Null until setPages is called, and getLastPageIndex dereferences it without a check.
	 */
	private MenuList pages;
    
    private boolean showResendButton;
    private boolean showSendToNewInviteesMsg;
    private boolean showWaitForRemdMsg;

	
	public boolean getShowResendButton() {
		return showResendButton;
	}

	public void setShowResendButton(boolean b) {
		showResendButton = b;
	}


    /**
     * Seeds the content type choices with two ResourceBean entries. Each entry has only its
     * resource name set, read from StringTable; setContentTypeList can replace the whole list
     * later.
     */
    public InviteeForm()
	{
		contentTypeList = new ArrayList();

		ResourceBean bean1 = new ResourceBean();
		bean1.setResourceName(StringTable.get(243937));
		contentTypeList.add(bean1);

		ResourceBean bean2 = new ResourceBean();
		bean2.setResourceName(StringTable.get(375255));
		contentTypeList.add(bean2);

	}

	public String getDelimiterEntered() {
		return delimiterEntered;
	}
	public void setDelimiterEntered(String delimiterEntered) {
		this.delimiterEntered = delimiterEntered;
	}
	public long[] getInviteeListIds() {
		return inviteeListIds;
	}
	public void setInviteeListIds(long[] ids) {
		this.inviteeListIds = ids;
	}
	public long getInvitationId() {
		return invitationId;
	}

	public String getInvitationName() {
		return invitationName;
	}
	public long getSurveyId() {
		return surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}
	public void setInvitationId(long l) {
		invitationId = l;
	}

	public void setInvitationName(String name) {
		invitationName = name;
	}
	public void setSurveyId(long l) {
		surveyId = l;
	}
	public void setSurveyName(String name) {
		surveyName = name;
	}
	/**
	 * @return Returns the invitees.
	 */
	public String getInvitees() {
		return invitees;
	}
	/**
	 * @param invitees The invitees to set.
	 */
	public void setInvitees(String invitees) {
		this.invitees = invitees;
	}


	public ArrayList getInviteeLists() {
		return inviteeLists;
	}
	public void setInviteeLists(ArrayList lists) {
		this.inviteeLists = lists;
	}
	public boolean getIsInviteeList() {
	   return isInviteeList;
	}
	public void setIsInviteeList(boolean b) {
		isInviteeList = b;
	}

    public boolean getIsInviteeManual() {
       return isInviteeManual;
    }
    public void setIsInviteeManual(boolean b) {
        isInviteeManual = b;
    }

	public boolean getIsInviteeImport() {
	   return isInviteeImport;
	}

	public void setIsInviteeImport(boolean b) {
		isInviteeImport = b;
	}

	public FormFile getImportFile() {
		return importFile;
	}
	public void setImportFile(FormFile file) {
		importFile = file;
	}

    public int getImportType() {
        return importType;
    }
    public String getImportURL() {
        return importURL;
    }

    public void setImportType(int type) {
        importType = type;
    }
    public void setImportURL(String str) {
        importURL = str;
    }
	public TableBean getInviteeTable() {
		return inviteeTable;
	}
	public void setInviteeTable(TableBean bean) {
		inviteeTable = bean;
	}
	public String getFromEmail()
	{
		return fromEmail;
	}
	public String getFromName()
	{
		return fromName;
	}
	public String getReminderMessage()
	{
		return reminderMessage;
	}
	public String getReminderSubject()
	{
		return reminderSubject;
	}
	public void setFromEmail(String email)
	{
		fromEmail = email;
	}
	public void setFromName(String name)
	{
		fromName = name;
	}
	public void setReminderMessage(String message)
	{
		reminderMessage = message;
	}
	public void setReminderSubject(String subject)
	{
		reminderSubject = subject;
	}

	public String getContentType()
	{
		return contentType;
	}
	/**
	 * Returns the list itself, not a copy, so adding to or removing from the result changes the
	 * choices that this form offers.
	 */
	public ArrayList getContentTypeList()
	{
		return contentTypeList;
	}


	public void setContentType(String type)
	{
		contentType = type;
	}
	public void setContentTypeList(ArrayList list)
	{
		contentTypeList = list;
	}

    public String getWarningReminderText() {
        return warningReminderText;
    }

    public void setWarningReminderText(String text) {
        warningReminderText = text;
    }

    public long getInviteeId() {
        return inviteeId;
    }

    public void setInviteeId(long inviteeId) {
        this.inviteeId = inviteeId;
    }

	public String getInviteeAttributes()
	{
		return inviteeAttributes;
	}
	public String getInviteeEmail()
	{
		return inviteeEmail;
	}
	public String getInviteeName()
	{
		return inviteeName;
	}
	public void setInviteeAttributes(String attributes)
	{
		inviteeAttributes = attributes;
	}
	public void setInviteeEmail(String email)
	{
		inviteeEmail = email;
	}
	public void setInviteeName(String name)
	{
		inviteeName = name;
	}

	public int getFrom() {
		return from;
	}

	/**
	 * Index of the last entry in pages. For example, 3 pages give 2 and an empty MenuList gives
	 * -1. If setPages was never called, this throws NullPointerException.
	 */
	public int getLastPageIndex() {
		return pages.size() - 1;
	}

	public MenuList getPages() {
		return pages; 
	}

	public int getRange() {
		return range;
	}

	public long getTotal() {
		return total;
	}

	public void setFrom(int from) {
		this.from = from;	
	}

	public void setPages(MenuList pages) {
		this.pages = pages;	
	}

	public void setRange(int range) {
		this.range = range;	
	}
	
	public void setTotal(long total) {
		this.total = total;		
	}

	public String getExportEmail() {
		return exportEmail;
	}

	public void setExportEmail(String s) {
		exportEmail = s;
	}

	public int getExportType() {
		return exportType;
	}

	/**
	 * Expected to be one of the EXPORT_* codes above, but any value is accepted.
	 */
	public void setExportType(int s) {
		exportType = s;
	}

	public boolean getExportIncludeInviteeLink() {
		return exportIncludeInviteeLink;
	}

	public void setExportIncludeInviteeLink(boolean b) {
		exportIncludeInviteeLink = b;
	}

    public long getInviteeCount() {
        return inviteeCount;
    }
    
    public void setInviteeCount(long count) {
        inviteeCount = count;
    }

	public String getDelimiterInFile()
	{
		return delimiterInFile;
	}
	public void setDelimiterInFile(String delimiter)
	{
		delimiterInFile = delimiter;
	}

	public long[] getSampleDefinitionIds() {
		return sampleDefinitionIds;
	}
	public void setSampleDefinitionIds(long[] ids) {
		this.sampleDefinitionIds = ids;
	}

	public ArrayList getSampleDefinitions() {
		return sampleDefinitions;
	}
	public void setSampleDefinitions(ArrayList lists) {
		this.sampleDefinitions = lists;
	}
	public boolean getIsSampleDefinition() {
	   return isSampleDefinition;
	}
	public void setIsSampleDefinition(boolean b) {
		isSampleDefinition = b;
	}
	public boolean getShowSendToNewInviteesMsg() {
		return showSendToNewInviteesMsg;
	}
	public boolean getShowWaitForRemdMsg() {
		return showWaitForRemdMsg;
	}
	public void setShowSendToNewInviteesMsg(boolean b) {
		showSendToNewInviteesMsg = b;
	}
	public void setShowWaitForRemdMsg(boolean b) {
		showWaitForRemdMsg = b;
	}
}
