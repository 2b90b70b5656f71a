/*
 * Struts form bean that carries one invitee list's state across the InviteeListAction screens:
 * list id and name, how invitees are supplied (typed text, or an uploaded file or URL chosen by
 * importType), the typed or exported invitee text, the export e-mail and delimiter, and the
 * remove-duplicates option. The string constants are the field names the action uses when it
 * attaches validation errors to particular inputs.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

import org.apache.struts.upload.FormFile;

/** Form for a reusable invitee list. */
public class InviteeListForm extends AdminActionForm
{
    /**
     * Error keys for validateRequired and addFieldError; they match this form's property names.
     */
    public static final String INVITEE_LIST_NAME           = "inviteeListName";
    public static final String FIELD_NAME_INVITEES         = "invitees";
    public static final String FIELD_NAME_EMAIL            = "email";
    public static final String FIELD_NAME_DELIMITER        = "delimiter";

    private String inviteeListName;
    /**
     * Stays 0 when the request has no id; deleteInviteeList then reads the request parameter
     * directly.
     */
    private long   inviteeListId;
    /**
     * validateInvitees and addInvitees test the manual flag first, so if both flags are true the
     * typed text is used.
     */
    private boolean isInviteeManual;
    private boolean isInviteeImport;
    private String  invitees;
    private FormFile importFile;
    private String importURL;
    /**
     * 0 means an uploaded importFile; any other value makes addInvitees attach content errors to
     * importURL.
     */
    private int importType;
    /**
     * Used both to parse invitees on import or edit and as the column separator of an export.
     */
    private String delimiter;
    private String email;
    /**
     * Loaded from the stored list on the add and edit views and written back to it after each
     * import.
     */
    private boolean removeDuplicateAddresses;

    public String getDelimiter()
    {
        return delimiter;
    }

    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    public FormFile getImportFile()
    {
        return importFile;
    }

    public void setImportFile(FormFile importFile)
    {
        this.importFile = importFile;
    }

    public int getImportType()
    {
        return importType;
    }

    public void setImportType(int importType)
    {
        this.importType = importType;
    }

    public String getImportURL()
    {
        return importURL;
    }

    public void setImportURL(String importURL)
    {
        this.importURL = importURL;
    }

    public String getInvitees()
    {
        return invitees;
    }

    public void setInvitees(String invitees)
    {
        this.invitees = invitees;
    }

    public boolean getIsInviteeImport()
    {
        return isInviteeImport;
    }

    public void setIsInviteeImport(boolean isInviteeImport)
    {
        this.isInviteeImport = isInviteeImport;
    }

    public boolean getIsInviteeManual()
    {
        return isInviteeManual;
    }

    public void setIsInviteeManual(boolean isInviteeManual)
    {
        this.isInviteeManual = isInviteeManual;
    }

    public long getInviteeListId()
    {
        return inviteeListId;
    }
    
    public void setInviteeListId(long inviteeListId)
    {
        this.inviteeListId = inviteeListId;
    }
    
    public String getInviteeListName()
    {
        return inviteeListName;
    }

    public void setInviteeListName(String inviteeListName)
    {
        this.inviteeListName = inviteeListName;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    /** Gets the "remove duplicate addresses from reusable invitee list" 
     *  option. */
    public boolean getRemoveDuplicateAddresses()
    {
        return removeDuplicateAddresses;
    }

    /** Sets the "remove duplicate addresses from reusable invitee list"
     *  option. */
    public void setRemoveDuplicateAddresses(boolean removeDuplicateAddresses)
    {
        this.removeDuplicateAddresses = removeDuplicateAddresses;
    }
}
