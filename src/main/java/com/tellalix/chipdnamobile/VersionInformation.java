/*
 * Holds three strings describing the library, set once in the constructor and exposed read-only
 * through getters; nothing checks them, so null values pass straight through.
 */
package com.tellalix.chipdnamobile;

/** Version, release name and application name of the library. */
public class VersionInformation {

    private final String version;
    private final String releaseName;
    private final String applicationName;

    public VersionInformation(String version, String releaseName, String applicationName) {
        this.version = version;
        this.releaseName = releaseName;
        this.applicationName = applicationName;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
