/*
 * Wraps a ContactlessConfigBuilder to produce contactless.cfg. createForVersion picks the builder
 * from the major version number. buildContent finds the contactless EMV section, then drives the
 * builder through the build, combination, terminal, application and dynamic-limit steps before
 * finish, and takes the builder's data and revision as this file's content. Without an enabled
 * contactless section the file is loaded from properties instead, and a mag-only build yields an
 * empty file.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

/**
 * Contactless payment configuration file
 * A delegating wrapper class which builds an underlying file
 * type containing contactless payment configuration data.
 * Supports different types of configuration builder.
 *
 * @see ContactlessEmvConfigFile
 *
 */
class ContactlessConfigFile extends ConfigFile {
    /**
     * Chosen once at construction; the same builder instance is reused if buildContent runs again.
     */
    private ContactlessConfigBuilder builder;
    private TerminalConfigParser configs;
    private boolean includeDebug;

    /**
     * Creates a new Contactless configuration builder
     * to generate the configuration data
     * @param version the current revision number of the configuration file
     */
    static ContactlessConfigFile createForVersion(String version, boolean includeDebug) {
        // Only the part before the first dot counts: "1.7" gives 1 and the
        // ContactlessEmvConfigBuilder, and "2.0" gives 2 and ContactlessEmvConfigFile. A null or
        // empty version stays 0. A non-numeric major part such as "x.1" throws and yields null, so
        // callers must handle a null result.
        try {
            int number = 0;

            if (version != null && !version.isEmpty()) {
                String[] split = version.split("\\.");

                if (split.length > 0) {
                    number = Integer.parseInt(split[0]);

                }
            }

            if (number <= 1) {
                return new ContactlessConfigFile(new ContactlessEmvConfigBuilder(), includeDebug);
            } else {
                return new ContactlessConfigFile(new ContactlessEmvConfigFile(), includeDebug);
            }
        } catch (NumberFormatException e) {
            Timber.w(e, "Invalid configuration version number: %s", version);
            return null;
        }
    }

    private ContactlessConfigFile(ContactlessConfigBuilder builder, boolean includeDebug) {
        super();
        this.fileName = "contactless.cfg";
        this.includeDebug = includeDebug;
        this.builder = builder;
    }

    @Override
    protected boolean buildContent(TerminalConfigParser configs) {
        if (magOnly) {
            createEmptyFile();
            return true;
        }

        this.configs = configs;

        Config contactless = null;

        for (Config config : this.configs.configs) {
            if (config.getInterfaceType() == Config.InterfaceType.ContactlessEMV) {
                contactless = config;
                break;
            }
        }

        // A missing or disabled contactless section is not an error; only an enabled section with
        // no applications fails the build.
        if (contactless == null || !contactless.isEnabled()) {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory
                    .ConfigurationContactless);
        } else {
            if (contactless.getApplications() == null
                    || contactless.getApplications().size() == 0) {
                Timber.w("No applications found for %s", this.fileName);
                return false;
            }
        }

        // The step order is fixed. build must run first to hand the builder the configuration,
        // properties and debug flag. Each later step stops the whole build on false, leaving
        // fileData and revision unchanged.
        final ContactlessConfigBuilder contactlessConfig = builder;
        contactlessConfig.build(configs, properties, includeDebug);

        Timber.i("Starting contactless emv combination config");
        if (!contactlessConfig.buildCombinationConfig(contactless)) {
            Timber.w("Failed to build combination config [file=%s]",
                    this.fileName);
            return false;
        }

        Timber.i("Building  contactless emv terminal configuration");

        if (!contactlessConfig.buildTerminalConfig()) {
            Timber.w("Failed to build terminal config [file=%s]",
                    this.fileName);
            return false;
        }

        Timber.i("Starting emv contactless application config");

        if (!contactlessConfig.buildApplicationConfig(contactless)) {
            Timber.w("Failed to build application config [file=%s]",
                    this.fileName);
            return false;
        }

        Timber.i("Starting contactless emv dynamic reader limit config");

        if (!contactlessConfig.buildDynamicLimitConfig(contactless)) {
            Timber.w(
                    "Failed to build dynamic reader limit config [file=%s]",
                    this.fileName);
            return false;
        }

        contactlessConfig.finish();

        // finish is expected to leave both data and revision in place; if either is null the file
        // is rejected rather than stored half-built.
        if (contactlessConfig.getRevision() == null
                || contactlessConfig.getData() == null) {
            Timber.w("Failed to build contactless emv file data.");
            return false;
        }

        this.fileData = contactlessConfig.getData();
        this.revision = contactlessConfig.getRevision();

        return true;
    }
}
