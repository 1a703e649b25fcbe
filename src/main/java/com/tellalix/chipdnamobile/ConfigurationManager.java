package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Generates the Miura configuration files that are built from the terminal configuration rather
 * than downloaded, and picks those whose revision differs from the one on the device.
 */
class ConfigurationManager {
    private static final String CONTACTLESS_FILE = "contactless.cfg";

    private final ChipDnaMobileProperties properties;

    ConfigurationManager(ChipDnaMobileProperties properties) {
        this.properties = properties;
    }

    /**
     * The names of every file this class can generate, so that host copies of them are left out.
     */
    ArrayList<String> getGeneratedFileNames() {
        ArrayList<String> names = new ArrayList<>();

        for (ConfigFile file : createFiles(null)) {
            names.add(file.getFileName());
        }

        return names;
    }

    /**
     * Generates each file and returns those that built and whose revision differs from the
     * device's version (device file name to version). A file that fails to build is left out.
     */
    HashMap<String, IMiuraFile> generateFiles(HashMap<String, String> deviceVersions) {
        HashMap<String, IMiuraFile> changed = new HashMap<>();
        TerminalConfigParser terminalConfiguration = properties.getTerminalConfiguration();

        if (terminalConfiguration == null) {
            Timber.w("No terminal configuration, no files generated");
            return changed;
        }

        for (ConfigFile file : createFiles(deviceVersions.get(CONTACTLESS_FILE))) {
            if (file.generate(terminalConfiguration, properties)) {
                String deviceVersion = deviceVersions.get(file.getFileName());

                if ((deviceVersion == null) || !deviceVersion.equalsIgnoreCase(file.getRevision())) {
                    changed.put(file.getFileName(), file);
                }
            }
        }

        return changed;
    }

    private ArrayList<ConfigFile> createFiles(String contactlessVersion) {
        ArrayList<ConfigFile> files = new ArrayList<>();
        files.add(new AidConfigFile());
        files.add(new ArqcConfigFile());
        files.add(new ContactEmvConfigFile());
        files.add(new EmvCommonAidConfigFile());
        files.add(new EmvFallbackConfigFile());
        files.add(new TcdolConfigFile());
        files.add(new TrmdolConfigFile());

        if (properties.isCardDataManualCapable()) {
            ContactlessConfigFile contactless = ContactlessConfigFile.createForVersion(contactlessVersion, false);

            if (contactless != null) {
                files.add(contactless);
            }
        }

        return files;
    }
}
