/*
 * Mutable record of a file on disk: its name, its checksum and whether it is complete. The
 * constructor sets all three, each can be changed later through its setter, and no value is
 * checked.
 */
package com.bridalix.survey.business;

/**
 * Represents uploaded to disk file.
 */
public class UploadedFile2 {

    private String fileName;

    private String checksum;

    private boolean completed;

    public UploadedFile2(String fileName, String checksum, boolean isCompleted) {
        this.fileName = fileName;
        this.checksum = checksum;
        this.completed = isCompleted;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean isCompleted) {
        this.completed = isCompleted;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getFileName() {
        return fileName;
    }

    public String getChecksum() {
        return checksum;
    }

}
