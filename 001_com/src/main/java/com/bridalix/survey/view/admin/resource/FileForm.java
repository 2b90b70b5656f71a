/*
 * Carries the state of the admin file-resource screens as a bean with a getter and setter pair per
 * field and no logic of its own. It holds the uploaded file from Struts multipart handling, the
 * chosen file name, path and text content, labels and tab titles, preview and list selections, and
 * flags for replacing an existing file and for super-user status. The protected constants
 * UPLOAD_FILE, NEW_NAME and FILE_CONTENT hold string keys for subclasses or code in the same
 * package. Every getter returns the field as last set; reference fields read null, ints 0 and
 * booleans false until set.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

import org.apache.struts.upload.FormFile;

public class FileForm extends AdminActionForm {
	protected static final String UPLOAD_FILE = "uploadFile";
	protected static final String NEW_NAME = "newName";
	protected static final String FILE_CONTENT = "fileContent";
	
    /**
     * FormFile is the Struts upload abstraction; the field stays null until a file is bound or
     * set.
     */
    private FormFile uploadFile;
    private String fileName;
    /**
     * Both int codes have no initializer, so they read 0 until set.
     */
    private int resourceType;
    private int fileListType;
	private String fileToUploadLabel;
	private String newNameLabel;
    private String fileExistsMessage;
    /**
     * Defaults to false until a value is set.
     */
    private boolean replaceIfExists;
    private boolean isSuperUser;
    /**
     * The selected* values, including height and width, are kept as strings, so any parsing is
     * left to the code that reads them.
     */
    private String selectedFileListType;
    private String selectedPreviewLocation;
    private String selectedPreviewHeight;
    private String selectedPreviewWidth;    
    private String selectedRadioId;
    private String copyToPosition;
    private String insertImage;
    private String tab1Title;
    private String tab2Title;
    private String filePath;
    private String fileContent;
    
    
    public String getTab1Title() { return tab1Title; }
    public void setTab1Title(String tab1Title) { this.tab1Title = tab1Title; }

    public String getTab2Title() { return tab2Title; }
    public void setTab2Title(String tab2Title) { this.tab2Title = tab2Title; }

    public String getCopyToPosition() { return copyToPosition; }
    public void setCopyToPosition(String copyToPosition) { this.copyToPosition = copyToPosition; }
    
    public String getFileToUploadLabel() { return fileToUploadLabel; }
    public void setFileToUploadLabel(String fileToUploadLabel) { this.fileToUploadLabel = fileToUploadLabel; }

    public String getNewNameLabel() { return newNameLabel; }
	public void setNewNameLabel(String newNameLabel) { this.newNameLabel = newNameLabel; }
	
	public int getFileListType() { return fileListType; }
    public void setFileListType(int fileListType) { this.fileListType = fileListType; }
	
	public int getResourceType() { return resourceType; }
    public void setResourceType(int resourceType) { this.resourceType = resourceType; }
    
    public FormFile getUploadFile() { return uploadFile; }
    public void setUploadFile(FormFile uploadFile) { this.uploadFile = uploadFile; }

    /**
     * Because the accessors are named getIsSuperUser and setIsSuperUser, bean property access uses
     * the property name isSuperUser rather than superUser.
     */
    public boolean getIsSuperUser() { return isSuperUser; }
    public void setIsSuperUser(boolean is) { this.isSuperUser = is; }
    
	public String getFileExistsMessage() { return fileExistsMessage; }
    public void setFileExistsMessage(String msg) { this.fileExistsMessage = msg; }
    
    public boolean getReplaceIfExists() { return replaceIfExists; }
    public void setReplaceIfExists(boolean replaceIfExists) { this.replaceIfExists = replaceIfExists; }
    
    public String getSelectedRadioId() { return selectedRadioId; }
    public void setSelectedRadioId(String selectedRadioId) { this.selectedRadioId = selectedRadioId; }
    
    public String getSelectedPreviewHeight() { return selectedPreviewHeight; }
    public void setSelectedPreviewHeight(String selectedPreviewHeight) { this.selectedPreviewHeight = selectedPreviewHeight; }
    
    public String getSelectedPreviewLocation() { return selectedPreviewLocation; }
    public void setSelectedPreviewLocation(String selectedPreviewLocation) { this.selectedPreviewLocation = selectedPreviewLocation; }
    
    public String getSelectedPreviewWidth() { return selectedPreviewWidth; }
    public void setSelectedPreviewWidth(String selectedPreviewWidth) { this.selectedPreviewWidth = selectedPreviewWidth; }
    
    public String getSelectedFileListType() { return selectedFileListType; }
    /**
     * Stores the string form of the list type, kept apart from the int fileListType field set by
     * setFileListType.
     */
    public void setSelectedFileListType(String fileListType) { this.selectedFileListType = fileListType; }
    
    public String getInsertImage() { return insertImage; }
    public void setInsertImage(String insertImage) { this.insertImage = insertImage; }
    
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    
    public String getFileContent() { return fileContent; }
    public void setFileContent(String fileContent) { this.fileContent = fileContent; }
    
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) {  this.fileName = fileName; }
}
