package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

/**
 * Form class for the Resource section.
 */
public class ResourceForm extends AdminActionForm {
	/**
	 * Holds the table rendered for the selected resource section. It is null until
	 * setResourceTable is called.
	 */
	private TableBean							resourceTable;
	private String								resourceNameTitle;
	/**
	 * Per-type counts start at 0, so a page that never sets one shows zero rather than failing.
	 */
	private int									dropdownsNo							= 0;
	private int									inviteeListNo						= 0;
	private int									questionLibrariesNo					= 0;
	private int									headersNo							= 0;
	private int									footersNo							= 0;
	private long								resourceId;
	private String								resourcePath;
	/**
	 * Holds one of the ResourceConstants.RESOURCE_TYPE_ codes. 0 until set, which matches none of
	 * them.
	 */
	private int									resourceType;
	private String								tab1Title;
	private String								tab2Title;
	/**
	 * Starts on the user's own files; FILE_LIST_COMMON_FILES selects the other list.
	 */
	private int									fileListType						= ResourceConstants.FILE_LIST_MY_FILES;
	/**
	 * These three selections are kept as raw text, so no number parsing happens when the form is
	 * bound.
	 */
	private String								selectedFileIndex;
	private String								selectedRadioId;
	private String								selectedFile;

	private int									copyToPosition;

	// Preview image parameters
	private boolean								insertImage;
	/**
	 * Preview size and location are held as strings. No numeric or range check happens in this
	 * form.
	 */
	private String								selectedPreviewLocation;
	private String								selectedPreviewWidth;
	private String								selectedPreviewHeight;
	private String								tableId;

	/**
	 * Gets the copyToPosition.
	 * @return Returns a int
	 */
	public int getCopyToPosition() {
		return copyToPosition;
	}
	/**
	 * Sets the copyToPosition.
	 * @param copyToPosition The copyToPosition to set
	 */
	public void setCopyToPosition(int copyToPosition) {
		this.copyToPosition = copyToPosition;
	}
	/**
	 * Gets the fileListType.
	 * @return Returns a int
	 */
	public int getFileListType() {
		return fileListType;
	}
	/**
	 * Sets the fileListType.
	 * @param fileListType The fileListType to set
	 */
	public void setFileListType(int fileListType) {
		this.fileListType = fileListType;
	}
	/**
	 * @param resourceTable The table to set.
	 */
	public void setResourceTable(TableBean resourceTable) {
		// Stores the reference without copying it.
		this.resourceTable = resourceTable;
	}
	/**
	 * @return Returns the resourceTable.
	 */
	public TableBean getResourceTable() {
		return resourceTable;
	}
	/**
	 * @return Returns the resourceNameTitle.
	 */
	public String getResourceNameTitle() {
		return resourceNameTitle;
	}
	/**
	 * @param resourceNameTitle The resourceNameTitle to set.
	 */
	public void setResourceNameTitle(String resourceNameTitle) {
		this.resourceNameTitle = resourceNameTitle;
	}
	/**
	 * @return Returns the dropdownsNo.
	 */
	public int getDropdownsNo() {
		return dropdownsNo;
	}
	/**
	 * @param dropdownsNo The dropdownsNo to set.
	 */
	public void setDropdownsNo(int dropdownsNo) {
		this.dropdownsNo = dropdownsNo;
	}
	/**
	 * @return Returns the inviteeListNo.
	 */
	public int getInviteeListNo() {
		return inviteeListNo;
	}
	/**
	 * @param inviteeListNo The inviteeListNo to set.
	 */
	public void setInviteeListNo(int inviteeListNo) {
		this.inviteeListNo = inviteeListNo;
	}
	/**
	 * @return Returns the questionLibrariesNo.
	 */
	public int getQuestionLibrariesNo() {
		return questionLibrariesNo;
	}
	/**
	 * @param questionLibrariesNo The questionLibrariesNo to set.
	 */
	public void setQuestionLibrariesNo(int questionLibrariesNo) {
		this.questionLibrariesNo = questionLibrariesNo;
	}
	/**
	 * @return Returns the headersNo.
	 */
	public int getHeadersNo() {
		return headersNo;
	}
	/**
	 * @param headersNo The headersNo to set.
	 */
	public void setHeadersNo(int headersNo) {
		this.headersNo = headersNo;
	}
	/**
	 * @return Returns the footersNo.
	 */
	public int getFootersNo() {
		return footersNo;
	}
	/**
	 * @param footersNo The footersNo to set.
	 */
	public void setFootersNo(int footersNo) {
		this.footersNo = footersNo;
	}
	/**
	 * @return Returns the resourceId.
	 */
	public long getResourceId() {
		return resourceId;
	}
	/**
	 * @param resourceId The resourceId to set.
	 */
	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}
	/**
	 * @return Returns the resourceType.
	 */
	public long getResourceType() {
		// The int field widens to long on return, while both setters store an int. Stored values
		// therefore always fit in an int.
		return resourceType;
	}
	/**
	 * @param resourceType The resourceType to set.
	 */
	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}
	/**
	 * Matches the long getter so the property is writable when the form is bound.
	 * @param resourceType The resourceType to set.
	 */
	public void setResourceType(long resourceType) {
		this.resourceType = (int) resourceType;
	}
	/**
	 * @return Returns the resourcePath.
	 */
	public String getResourcePath() {
		return resourcePath;
	}
	/**
	 * @param resourcePath The resourcePath to set.
	 */
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	/**
	 * @return Returns the tab1Title.
	 */
	public String getTab1Title() {
		return tab1Title;
	}
	/**
	 * @param tab1Title The tab1Title to set.
	 */
	public void setTab1Title(String tab1Title) {
		this.tab1Title = tab1Title;
	}
	/**
	 * @return Returns the tab2Title.
	 */
	public String getTab2Title() {
		return tab2Title;
	}
	/**
	 * @param tab2Title The tab2Title to set.
	 */
	public void setTab2Title(String tab2Title) {
		this.tab2Title = tab2Title;
	}
	/**
	 * @return Returns the selectedFileIndex.
	 */
	public String getSelectedFileIndex() {
		return selectedFileIndex;
	}
	/**
	 * @param selectedFileIndex The selectedFileIndex to set.
	 */
	public void setSelectedFileIndex(String selectedFileIndex) {
		this.selectedFileIndex = selectedFileIndex;
	}
	/**
	 * @return Returns the selectedFile.
	 */
	public String getSelectedFile() {
		return selectedFile;
	}
	/**
	 * @param selectedFile The selectedFile to set.
	 */
	public void setSelectedFile(String selectedFile) {
		this.selectedFile = selectedFile;
	}
	/**
	 * @return Returns the selectedPreviewHeight.
	 */
	public String getSelectedPreviewHeight() {
		return selectedPreviewHeight;
	}
	/**
	 * @param selectedPreviewHeight The selectedPreviewHeight to set.
	 */
	public void setSelectedPreviewHeight(String selectedPreviewHeight) {
		this.selectedPreviewHeight = selectedPreviewHeight;
	}
	/**
	 * @return Returns the selectedPreviewLocation.
	 */
	public String getSelectedPreviewLocation() {
		return selectedPreviewLocation;
	}
	/**
	 * @param selectedPreviewLocation The selectedPreviewLocation to set.
	 */
	public void setSelectedPreviewLocation(String selectedPreviewLocation) {
		this.selectedPreviewLocation = selectedPreviewLocation;
	}
	/**
	 * @return Returns the selectedPreviewWidth.
	 */
	public String getSelectedPreviewWidth() {
		return selectedPreviewWidth;
	}
	/**
	 * @param selectedPreviewWidth The selectedPreviewWidth to set.
	 */
	public void setSelectedPreviewWidth(String selectedPreviewWidth) {
		this.selectedPreviewWidth = selectedPreviewWidth;
	}
	/**
	 * Gets the tableId.
	 * @return Returns a String
	 */
	public String getTableId() {
		return tableId;
	}
	/**
	 * Sets the tableId.
	 * @param tableId The tableId to set
	 */
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	/**
	 * Gets the selectedRadioId.
	 * @return Returns a String
	 */
	public String getSelectedRadioId() {
		return selectedRadioId;
	}
	/**
	 * Sets the selectedRadioId.
	 * @param selectedRadioId The selectedRadioId to set
	 */
	public void setSelectedRadioId(String selectedRadioId) {
		this.selectedRadioId = selectedRadioId;
	}
	/**
	 * @return Returns the insertImage.
	 */
	public boolean getInsertImage() {
		return insertImage;
	}
	/**
	 * @param insertImage The insertImage to set.
	 */
	public void setInsertImage(boolean insertImage) {
		this.insertImage = insertImage;
	}
}
