package com.bridalix.survey.view.admin.invitation;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

import org.apache.struts.upload.FormFile;

/**
 * Form bean class for java invitation related screen.
 */

public class InviteeForm extends AdminActionForm
{
  /**
   * Codes for exportType. Since exportType starts at 0, a fresh form means EXPORT_ALL_INVITEES
   * until the value is set.
   */
  public static final int EXPORT_ALL_INVITEES = 0;
  public static final int EXPORT_RESPONDED_INVITEES = 1;
  public static final int EXPORT_NOT_RESPONDED_INVITEES = 2;
  public static final int EXPORT_ERROR_INVITEES = 3;
  private long surveyId;
  private String surveyName = "";
  private long invitationId;
  private long inviteeId;
  private String invitationName = "";
  private String invitees = "";
  private String inviteeEmail = "";
  private String inviteeName = "";
  private String inviteeAttributes = "";
  private long inviteeCount;
  private ArrayList inviteeLists;
  /**
   * The four invitee-source flags are independent booleans. Nothing in this class keeps them
   * mutually exclusive, so more than one can be true at once.
   */
  private boolean isInviteeManual;
  private boolean isInviteeList;
  private boolean isInviteeImport;
  private boolean isSampleDefinition;
  /**
   * Selected ids are stored as the given array, not a copy, and are null until set. Later changes
   * to the caller's array show up here.
   */
  private long[] inviteeListIds;
  private ArrayList sampleDefinitions;
  private long[] sampleDefinitionIds;
  /**
   * Null until an uploaded file is bound to the form.
   */
  private FormFile importFile;
  private String importURL;
  private int importType;
  /**
   * Unlike InvitationForm, the sender and reminder text here start null rather than "".
   */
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
  private boolean removeDuplicateAddresses;
  /**
   * Paging starts at 1 here, not 0 as in InvitationForm, with 50 rows per page by default.
   */
  private int from = 1;
  private int range = 50;
  private long total = 0;
  /**
   * Null until setPages is called. getLastPageIndex relies on it being set.
   */
  private MenuList pages;
  private String filter;
  private ArrayList filterTypes;
  private String searchType;
  private boolean showResendButton;
  private boolean showSendToNewInviteesMsg;
  private boolean showWaitForRemdMsg;

  public boolean getShowResendButton()
  {
    return showResendButton;
  }


  public void setShowResendButton(boolean showResendBu)
  {
    showResendButton = showResendBu;
  }


  /**
   * Constructor
   */
  public InviteeForm()
  {
    // The same two content types, in the same order, as InvitationForm.
    contentTypeList = new ArrayList();

    ResourceBean bean = new ResourceBean();
    bean.setResourceName("text/plain");
    contentTypeList.add(bean);

    ResourceBean bean1 = new ResourceBean();
    bean1.setResourceName("text/html");
    contentTypeList.add(bean1);

    // Starts as an empty list, so getFilterTypes returns a list rather than null on a fresh form.
    // inviteeLists and sampleDefinitions get no such default and stay null until set.
    this.filterTypes = new ArrayList();
  }


  public String getDelimiterEntered()
  {
    return this.delimiterEntered;
  }


  public void setDelimiterEntered(String de)
  {
    delimiterEntered = de;
  }


  public long[] getInviteeListIds()
  {
    return this.inviteeListIds;
  }


  public void setInviteeListIds(long[] invL)
  {
    inviteeListIds = invL;
  }


  /**
   * Getter for property invitationId.
   * 
   * @return Value of property invitationId.
   */
  public long getInvitationId()
  {
    return this.invitationId;
  }


  /**
   * Getter for property invitationName.
   * 
   * @return Value of property invitationName.
   */
  public String getInvitationName()
  {
    return this.invitationName;
  }


  /**
   * Getter for property surveyId.
   * 
   * @return Value of property surveyId.
   */
  public long getSurveyId()
  {
    return this.surveyId;
  }


  /**
   * Getter for property surveyName.
   * 
   * @return Value of property surveyName.
   */
  public String getSurveyName()
  {
    return this.surveyName;
  }


  /**
   * Setter for property invitationId.
   * 
   * @param invitationId The invitationId to set.
   */
  public void setInvitationId(long invitationId)
  {
    this.invitationId = invitationId;
  }


  /**
   * Setter for property invitationName.
   * 
   * @param invitationName The invitationName to set.
   */
  public void setInvitationName(String invitationName)
  {
    this.invitationName = invitationName;
  }


  /**
   * Setter for property surveyId.
   * 
   * @param surveyId The surveyId to set.
   */
  public void setSurveyId(long surveyId)
  {
    this.surveyId = surveyId;
  }


  /**
   * Setter for property surveyName.
   * 
   * @param surveyName The surveyName to set.
   */
  public void setSurveyName(String surveyName)
  {
    this.surveyName = surveyName;
  }


  /**
   * Getter for property invitees.
   * 
   * @return Value of property invitees.
   */
  public String getInvitees()
  {
    return this.invitees;
  }


  /**
   * Setter for property invitees.
   * 
   * @param target The invitees to set.
   */
  public void setInvitees(String target)
  {
    this.invitees = target;
  }


  /**
   * Getter for property inviteeLists.
   * 
   * @return Value of property inviteeLists.
   */
  public ArrayList getInviteeLists()
  {
    return this.inviteeLists;
  }


  /**
   * Setter for property inviteeLists.
   * 
   * @param inviteeLists The inviteeLists to set.
   */
  public void setInviteeLists(ArrayList inviteeLists)
  {
    this.inviteeLists = inviteeLists;
  }


  /**
   * Getter for property isInviteeList.
   * 
   * @return Value of property isInviteeList.
   */
  public boolean getIsInviteeList()
  {
    return this.isInviteeList;
  }


  /**
   * Setter for property isInviteeList.
   * 
   * @param isInviteeList The isInviteeList to set.
   */
  public void setIsInviteeList(boolean isInviteeList)
  {
    this.isInviteeList = isInviteeList;
  }


  /**
   * Getter for property isInviteeManual.
   * 
   * @return Value of property isInviteeManual.
   */
  public boolean getIsInviteeManual()
  {
    return this.isInviteeManual;
  }


  /**
   * Setter for property isInviteeManual.
   * 
   * @param isInviteeManual The isInviteeManual to set.
   */
  public void setIsInviteeManual(boolean isInviteeManual)
  {
    this.isInviteeManual = isInviteeManual;
  }


  public boolean getIsInviteeImport()
  {
    return this.isInviteeImport;
  }


  public void setIsInviteeImport(boolean isInviteeImport)
  {
    this.isInviteeImport = isInviteeImport;
  }


  public FormFile getImportFile()
  {
    return this.importFile;
  }


  public void setImportFile(FormFile formFile)
  {
    this.importFile = formFile;
  }


  public int getImportType()
  {
    return this.importType;
  }


  public void setImportType(int type)
  {
    this.importType = type;
  }


  public String getImportURL()
  {
    return this.importURL;
  }


  public void setImportURL(String url)
  {
    this.importURL = url;
  }


  /**
   * Getter for property inviteeTable.
   * 
   * @return Value of property inviteeTable.
   */
  public TableBean getInviteeTable()
  {
    return this.inviteeTable;
  }


  /**
   * Setter for property inviteeTable.
   * 
   * @param inviteeTable The inviteeTable to set.
   */
  public void setInviteeTable(TableBean inviteeTable)
  {
    this.inviteeTable = inviteeTable;
  }


  public String getFromEmail()
  {
    return this.fromEmail;
  }


  public String getFromName()
  {
    return this.fromName;
  }


  public String getReminderMessage()
  {
    return this.reminderMessage;
  }


  public String getReminderSubject()
  {
    return this.reminderSubject;
  }


  public void setFromEmail(String fromEmail)
  {
    this.fromEmail = fromEmail;
  }


  public void setFromName(String fromName)
  {
    this.fromName = fromName;
  }


  public void setReminderMessage(String reminderMessage)
  {
    this.reminderMessage = reminderMessage;
  }


  public void setReminderSubject(String reminderSubject)
  {
    this.reminderSubject = reminderSubject;
  }


  /**
   * Getter for property contentType.
   * 
   * @return Value of property contentType.
   */
  public String getContentType()
  {
    return this.contentType;
  }


  public ArrayList getContentTypeList()
  {
    return this.contentTypeList;
  }


  /**
   * Setter for property contentType.
   * 
   * @param contentType The contentType to set.
   */
  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }


  /**
   * Setter for property contentTypeList.
   * 
   * @param contentTypeList The contentTypeList to set.
   */
  public void setContentTypeList(ArrayList contentTypeList)
  {
    this.contentTypeList = contentTypeList;
  }


  /**
   * @return Returns the warningReminderText.
   */
  public String getWarningReminderText()
  {
    return this.warningReminderText;
  }


  /**
   * @param warningReminderText The warningReminderText to set.
   */
  public void setWarningReminderText(String warningReminderText)
  {
    this.warningReminderText = warningReminderText;
  }


  public long getInviteeId()
  {
    return this.inviteeId;
  }


  public void setInviteeId(long id)
  {
    this.inviteeId = id;
  }


  public String getInviteeAttributes()
  {
    return this.inviteeAttributes;
  }


  public String getInviteeEmail()
  {
    return this.inviteeEmail;
  }


  public String getInviteeName()
  {
    return this.inviteeName;
  }


  public void setInviteeAttributes(String attributes)
  {
    this.inviteeAttributes = attributes;
  }


  public void setInviteeEmail(String email)
  {
    this.inviteeEmail = email;
  }


  public void setInviteeName(String name)
  {
    this.inviteeName = name;
  }


  public int getFrom()
  {
    return this.from;
  }


  public int getLastPageIndex()
  {
    // Index of the last entry in pages: three pages give 2, and an empty list gives -1. Throws
    // NullPointerException if setPages has not been called.
    return (pages.size() - 1);
  }


  public MenuList getPages()
  {
    return pages;
  }


  public int getRange()
  {
    return range;
  }


  public long getTotal()
  {
    return total;
  }


  public void setFrom(int from)
  {
    this.from = from;
  }


  public void setPages(MenuList pages)
  {
    this.pages = pages;
  }


  public String getFilter()
  {
    return filter;
  }


  public void setFilter(String filter)
  {
    this.filter = filter;
  }


  public ArrayList getFilterTypes()
  {
    return filterTypes;
  }


  public void setFilterTypes(ArrayList filterTypes)
  {
    this.filterTypes = filterTypes;
  }


  public String getSearchType()
  {
    return searchType;
  }


  public void setSearchType(String type)
  {
    searchType = type;
  }


  public void setRange(int range)
  {
    this.range = range;
  }


  public void setTotal(long total)
  {
    this.total = total;
  }


  public String getExportEmail()
  {
    return exportEmail;
  }


  public void setExportEmail(String exportEmail)
  {
    this.exportEmail = exportEmail;
  }


  public int getExportType()
  {
    return exportType;
  }


  public void setExportType(int exportType)
  {
    this.exportType = exportType;
  }


  public boolean getExportIncludeInviteeLink()
  {
    return exportIncludeInviteeLink;
  }


  public void setExportIncludeInviteeLink(boolean exportIncludeInviteeLink)
  {
    this.exportIncludeInviteeLink = exportIncludeInviteeLink;
  }


  public boolean getRemoveDuplicateAddresses()
  {
    return removeDuplicateAddresses;
  }


  public void setRemoveDuplicateAddresses(boolean removeDuplicateAddresses)
  {
    this.removeDuplicateAddresses = removeDuplicateAddresses;
  }


  public long getInviteeCount()
  {
    return inviteeCount;
  }


  public void setInviteeCount(long inviteeCount)
  {
    this.inviteeCount = inviteeCount;
  }


  public String getDelimiterInFile()
  {
    return this.delimiterInFile;
  }


  public void setDelimiterInFile(String de)
  {
    delimiterInFile = de;
  }


  public long[] getSampleDefinitionIds()
  {
    return this.sampleDefinitionIds;
  }


  public void setSampleDefinitionIds(long[] sampleDefinitionIds)
  {
    // Stored as given, without a copy. Null is accepted.
    this.sampleDefinitionIds = sampleDefinitionIds;

  }


  public ArrayList getSampleDefinitions()
  {
    return this.sampleDefinitions;
  }


  public void setSampleDefinitions(ArrayList sampleDefinitions)
  {
    this.sampleDefinitions = sampleDefinitions;
  }


  public boolean getIsSampleDefinition()
  {
    return this.isSampleDefinition;
  }


  public void setIsSampleDefinition(boolean b)
  {
    this.isSampleDefinition = b;
  }


  /**
   * @return Returns the showSendToNewInviteesMsg.
   */
  public boolean getShowSendToNewInviteesMsg()
  {
    return this.showSendToNewInviteesMsg;
  }


  /**
   * @return Returns the showWaitForRemdMsg.
   */
  public boolean getShowWaitForRemdMsg()
  {
    return this.showWaitForRemdMsg;
  }


  /**
   * @param showNewInviteesMsg The showSendToNewInviteesMsg to set.
   */
  public void setShowSendToNewInviteesMsg(boolean showNewInviteesMsg)
  {
    this.showSendToNewInviteesMsg = showNewInviteesMsg;
  }


  /**
   * @param showWaitForRemdMsg The showWaitForRemdMsg to set.
   */
  public void setShowWaitForRemdMsg(boolean showWaitForRemdMsg)
  {
    this.showWaitForRemdMsg = showWaitForRemdMsg;
  }

}
