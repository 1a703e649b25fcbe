package com.tellalix.chipdnamobile;

/**
 * Contactless configuration file builder type.
 * This type builds a configuration file for contactless payment.
 */
interface ContactlessConfigBuilder {
    /**
     * Revision of the built data; ContactlessConfigFile treats null after finish() as failure.
     */
    String getRevision();

    /**
     *
     * @param configs the terminal configuration
     * @param properties the properties to build against
     * @param emvDebug debug flag
     */
    void build(TerminalConfigParser configs, ChipDnaMobileProperties properties, boolean emvDebug);

    /**
     * Build the combination configuration.
     * Called after build().
     *
     * @param config the configuration section element parsed from the configuration xml
     * @return true if successful, false otherwise
     */
    boolean buildCombinationConfig(Config config);
    /**
     * Called after buildCombinationConfig and buildTerminalConfig, in that order.
     */
    boolean buildApplicationConfig(Config config);
    /**
     * Read only after finish(); null means the build failed.
     */
    byte[] getData();
    boolean buildTerminalConfig();
    /**
     * Last build step before finish().
     */
    boolean buildDynamicLimitConfig(Config config);
    /**
     * Completes the data so that getRevision and getData can be read.
     */
    void finish();
}
