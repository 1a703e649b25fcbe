/*
 * Process-wide singleton holding the app's settings for the library: the tipping mode, an enabled
 * flag, and verbose and trace switches, all mutable and shared through INSTANCE.
 */
package com.tellalix.chipdnamobile;

/** Represents the settings configured by the app using the ChipDnaMobile library. */
enum ChipDnaMobileLocalProperties {
    INSTANCE;

    /** The configured tipping mode. */
    private ChipDnaMobileTippingEnum tippingMode;

    /** Indicates whether ChipDnaMobile is enabled. */
    private boolean enabled;
    
    /**
     * Package-visible, so it can be read directly as well as through isVerbose; traceEnabled below
     * has no accessor and is reached only that way.
     */
    boolean verbose;

    boolean traceEnabled;
    
    /**
     * Defaults: no tipping, enabled, and verbose and trace both off.
     */
    ChipDnaMobileLocalProperties() {
        tippingMode = ChipDnaMobileTippingEnum.None;
        enabled = true;
        verbose = false;
        traceEnabled = false;
    }

    /**
     * Both counts as on-device as well as end-of-day, so both checks are true for it; None makes
     * both false.
     */
    public boolean isOnDeviceTipping() {

        return ((this.tippingMode == ChipDnaMobileTippingEnum.OnDevice) ||
                (this.tippingMode == ChipDnaMobileTippingEnum.Both));
    }

    public boolean isEndOfDayTipping() {
        return ((this.tippingMode == ChipDnaMobileTippingEnum.EndOfDay) ||
                (this.tippingMode == ChipDnaMobileTippingEnum.Both));
    }

    public void setTippingMode(ChipDnaMobileTippingEnum aTipEnum) {

        this.tippingMode = aTipEnum;
    }

    public ChipDnaMobileTippingEnum getTippingMode() {

        return this.tippingMode;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean anEnabled) {
        this.enabled = anEnabled;
    }

    boolean isVerbose() { return verbose; }

    void setVerbose(boolean aVerbose) { this.verbose = aVerbose; }
}
