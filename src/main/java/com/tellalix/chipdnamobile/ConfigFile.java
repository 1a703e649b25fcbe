/*
 * Holds one generated reader configuration file (name, bytes, revision, mag-only flag) and defines
 * how it is produced. generate() stores the properties and then hands off to the subclass's
 * buildContent. The subclass fills fileData and revision in one of three ways: it formats
 * "tag=VALUE" lines with appendEntry, copies bytes and revision from the properties with
 * loadFromProperties, or writes a placeholder with createEmptyFile. The properties field is only
 * assigned inside generate, so loadFromProperties works only when called during buildContent or
 * after it.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;

import timber.log.Timber;

abstract class ConfigFile implements IMiuraFile
{
    protected String fileName;
    protected byte[] fileData;
    protected String revision;
    protected boolean magOnly;
    protected ChipDnaMobileProperties properties;
    /**
     * Line terminator written after each appendEntry line; it is a non-final static, so changing
     * it affects every file generated afterwards.
     */
    protected static  String NEWLINE = "\n";

    @Override
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public byte[] getFileData()
    {
        return fileData;
    }

    @Override
    public String getRevision()
    {
        return revision;
    }

    @Override
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    @Override
    public void setFileData(byte[] fileData)
    {
        this.fileData = fileData;
    }

    @Override
    public void setRevision(String revision)
    {
        this.revision = revision;
    }

    /**
     * Populates the config file bytes and revision.
     * @return true if completed successfully otherwise false.
     */
    public boolean generate(TerminalConfigParser terminalConfiguration, ChipDnaMobileProperties properties)
    {
        Timber.i("Starting config generation [file=%s]", fileName);

        // Must be assigned before buildContent runs, because loadFromProperties reads this field
        // and returns false while it is null.
        this.properties = properties;
        boolean success = buildContent(terminalConfiguration);

        if (success)
            Timber.i("Config generation complete [file=%s]", fileName);
        else
            Timber.w("Config generation failed [file=%s]", fileName);

        return success;
    }

    protected abstract boolean buildContent(TerminalConfigParser terminalConfiguration);

    protected void createEmptyFile()
    {
        Timber.i("Creating empty file [file=%s]", fileName);
        // The revision and the file body match, so the one-line content is "#$Revision: empty $".
        // getBytes uses the platform default charset.
        revision = "empty";
        fileData = String.format("#$Revision: %s $", revision).getBytes();
    }


    /**
     * Helper method to store a TlvData entry with ID TID and Value VALUE to an arbitrary
     * StringBuilder.
     * @param tid TLV tag ID
     * @param value TLV tag value
     * @param writeTo StringBuilder to append the entry to. Will have a newline appended.
     */
    protected void appendEntry(final String tid, final String value, final StringBuilder writeTo)
    {
        // A null tid or value writes nothing. An empty tid is only logged, and the line is still
        // written as "=VALUE".
        if(tid != null && value != null)
        {
            if(tid.isEmpty())
            {
                //If TID is missing the tag is (probably) misconfigured in terminalConfiguration,
                // so log it.
                Timber.w("error: %s", String.format("No ID set for Tag %s %s in terminalconfig", tid, value));
            }

            // Every "0x" is removed from the tid and the value is upper-cased, so tid "0x9F33"
            // with value "e0f8c8" appends "9F33=E0F8C8\n".
            writeTo.append(String.format("%s=%s%s", tid.startsWith("0x")? tid.replace("0x","") : tid, value.toUpperCase(Locale.US),NEWLINE));
        }
    }

    protected boolean loadFromProperties(ChipDnaMobileProperties.FileCategory category)
    {
        Timber.i("Loading %s from tms properties", fileName);

        if(properties == null)
        {
            Timber.w("Tried to load from properties when properties was null during generation of %s", fileName);
            return false;
        }

        // fileData is assigned here, so it stays set even if a later revision check makes this
        // method return false.
        fileData = properties.getFileBytes(this.fileName, category, null);

        if (fileData == null || fileData.length == 0)
        {
            Timber.w("No file data for file: %s", fileName);
            return false;
        }

        // The category map stores "revision,..." per file name, and only the first comma-separated
        // field is taken; for example "12,abc" gives revision "12".
        String fileNameAndVersion = properties.getFilesByCategory(category).get(fileName);

        if(fileNameAndVersion == null)
            return false;

        String[] data = fileNameAndVersion.split(",");

        revision = null;
        if(data.length >= 1)
        {
            revision = data[0];
        }

        // An empty map entry splits to [""], which leaves an empty revision and returns false; the
        // file is then reported as failed even though bytes were loaded.
        if(revision == null || revision.length() == 0)
        {
            Timber.w("No file version for file: %s", fileName);
            return false;
        }

        return true;
    }

    public void setMagOnly(boolean isMagOnly)
    {
        this.magOnly = isMagOnly;
    }

    public boolean isMagOnly()
    {
        return magOnly;
    }

    @Override
    public String toString()
    {
        // Produces "name=revision", the form printed for each entry in the generated-files log.
        return String.format("%s=%s", fileName, revision);
    }
}
