/*
 * Mutable holder for one file's name, revision and content as an IMiuraFile. The byte array is
 * stored and returned as the same reference with no copy, so changes made through either side are
 * shared.
 */
package com.tellalix.chipdnamobile;

class MiuraFileEntry implements IMiuraFile {

    private String fileName;
    private String revision;
    private byte[] fileData;

    MiuraFileEntry(String fileName, String revision, byte[] fileData) {
        this.fileName = fileName;
        this.revision = revision;
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public String getRevision() {
        return revision;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
    
}
