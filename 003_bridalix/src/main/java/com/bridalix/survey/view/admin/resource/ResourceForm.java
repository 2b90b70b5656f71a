/*
 * Struts form bean for the admin resource screens. It holds a TableBean of resource rows, per-kind
 * counts, the resource being edited and two tab titles. It also keeps the selection and preview
 * settings used when picking a file. Each getter returns and each setter replaces one field, so
 * the defaults in the field declarations are what a page sees before anything is set.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

/**
 * A view form bean for the resource forms.
 */
public class ResourceForm extends AdminActionForm 
{
	/**
	 * Table model for the view, stored and returned as the same reference with no copy made here.
	 */
	private TableBean resourceTable;
	private String resourceNameTitle;
	/**
	 * The per-kind counts start at 0, so a page rendered before they are filled shows zero rather
	 * than a missing value.
	 */
	private int dropdownsNo = 0;
	private int inviteeListNo = 0;
	private int questionLibrariesNo = 0;
	private int headersNo = 0;
	private int footersNo = 0;
	private long resourceId;
	private String resourcePath;
	private int resourceType;
	private String tab1Title;
	private String tab2Title;
	
	/**
	 * Starts at 1 instead of the int default of 0, so a form that never calls setFileListType
	 * still reports list type 1.
	 */
	private int fileListType = 1;
	
	/**
	 * Selections are kept as the strings they arrive as; no parsing happens here, so an empty or
	 * non-numeric value is stored unchanged.
	 */
	private String selectedFileIndex;
	private String selectedRadioId;
	private String selectedFile;
	/**
	 * A plain int that stays 0 until a setter changes it.
	 */
	private int copyToPosition;
	private boolean insertImage;
	/**
	 * Preview location and size are kept as text; for example, a width of "120" stays the string
	 * "120" and is never turned into a number here.
	 */
	private String selectedPreviewLocation;
	private String selectedPreviewWidth;
	private String selectedPreviewHeight;	
	private String tableId;
	
	
	public int getCopyToPosition() {
		return copyToPosition;
	}
	
	public void setCopyToPosition(int i) {
		copyToPosition = i;
	}
	
	public int getFileListType() {
		return fileListType;
	}

	public void setFileListType(int i) {
		fileListType = i;
	}
	
	public void setResourceTable(TableBean resourceTable) {
		this.resourceTable = resourceTable;
	}

	public TableBean getResourceTable() {
		return resourceTable;
	}

	public String getResourceNameTitle() {
		return resourceNameTitle;
	}
	
	public void setResourceNameTitle(String title) {
		this.resourceNameTitle = title;
	}
	
	public int getDropdownsNo() {
		return dropdownsNo;
	}
	public int getInviteeListNo() {
		return inviteeListNo;
	}
	public int getQuestionLibrariesNo() {
		return questionLibrariesNo;
	}
	
	public void setDropdownsNo(int no) {
		dropdownsNo = no;
	}
	public void setInviteeListNo(int no) {
		inviteeListNo = no;
	}
	public void setQuestionLibrariesNo(int no) {
		questionLibrariesNo = no;
	}

	public void setHeadersNo(int headersNo) {
		this.headersNo = headersNo;
	}

	public void setFootersNo(int footersNo) {
		this.footersNo = footersNo;
	}

	public int getHeadersNo() {
		return headersNo;
	}

	public int getFootersNo() {
		return footersNo;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long l) {
		resourceId = l;
	}

	/**
	 * The int field is widened to long on return while the setter takes an int, so a type set as 3
	 * reads back as 3L.
	 */
	public long getResourceType()
	{
	    return resourceType;
	}
	
	public void setResourceType(int type)
	{
	    this.resourceType = type;
	}
	
	public String getResourcePath()
	{
	    return resourcePath;
	}
	
	public void setResourcePath(String resourcePath)
	{
	    this.resourcePath = resourcePath;
	}

	public String getTab1Title() {
		return tab1Title;
	}
	
	public void setTab1Title(String tabTitle1) {
		this.tab1Title = tabTitle1;
	}
	public String getTab2Title() {
		return tab2Title;
	}
	public void setTab2Title(String tabTitle2) {
		this.tab2Title = tabTitle2;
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
	 * @return Returns the tableId.
	 */
	public String getTableId() {
		return tableId;
	}
	/**
	 * @param tableId The tableId to set.
	 */
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	/**
	 * @return Returns the selectedRadioId.
	 */
	public String getSelectedRadioId() {
		return selectedRadioId;
	}
	/**
	 * @param selectedRadioId The selectedRadioId to set.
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
