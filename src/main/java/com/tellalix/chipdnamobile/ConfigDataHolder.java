package com.tellalix.chipdnamobile;

import java.util.HashMap;

/**
 * Struct-type class for holding string and byte array items
 */
class ConfigDataHolder
{
    /**
     * The maps are stored as passed and returned as is, so changes by the caller show here too,
     * and either may be null.
     */
    private HashMap<String,String> strings;
    private HashMap<String,byte[]> binaries;

    /**
     * Basic constructor
     */
    ConfigDataHolder(HashMap<String, String> strings, HashMap<String, byte[]> binaries)
    {
        // Setting goes through the setters so that construction and later updates store the maps
        // the same way.
        setStrings(strings);
        setBinaries(binaries);
    }

    /**
     * Sets the string data object
     */
    void setStrings(HashMap<String, String> strings)
    {
        this.strings = strings;
    }

    /**
     * Sets the binary data object
     */
    void setBinaries(HashMap<String, byte[]> binaries)
    {
        this.binaries = binaries;
    }

    /**
     * Gets the string data object
     */
    HashMap<String, String> getStrings()
    {
        return strings;
    }

    /**
     * Gets the binary data object
     */
    HashMap<String, byte[]> getBinaries()
    {
        return binaries;
    }
}
