/*
 * Holds the details of one uploaded file, all fixed at construction except the size. It derives
 * the id that Response.getUploadedFile and setUploadedFiles compare against posted folder names
 * from its response date.
 */
package com.bridalix.survey.business;

/**
 * A file a respondent uploaded as the answer to a question (a row of OPS_ResponseFile).
 */
public class UploadedFile {

	private String fileName;
	private String fileType;
	private long fileSize;
	private String status;
	private long responseDate;

	public UploadedFile(String fileName, String fileType, long fileSize, String status, long responseDate) {
		this.fileName = fileName;
		this.fileType = fileType;
		this.fileSize = fileSize;
		this.status = status;
		this.responseDate = responseDate;
	}

	public String getFileName() { return fileName; }
	public String getFileType() { return fileType; }
	public long getFileSize() { return fileSize; }
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }
	public String getStatus() { return status; }
	public long getResponseDate() { return responseDate; }

	/**
	 * The id the upload widget knows the file by, in the form of the upload folder names
	 * (time-respondentId).
	 */
	public String getSourceId(long respondentId) {
		// With responseDate 1234 and respondentId 7 this gives "1234-7". The respondent id comes
		// from the caller, not from the file.
		return responseDate + "-" + respondentId;
	}
}
