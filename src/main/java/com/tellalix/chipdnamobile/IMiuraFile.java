/*
 * Accessors for a file's revision string, file name and raw byte contents.
 */
package com.tellalix.chipdnamobile;

public interface IMiuraFile
{
    String getRevision();
    void setRevision(String revision);

    String getFileName();
    void setFileName(String filename);

    byte[] getFileData();
    void setFileData(byte[] data);
}
