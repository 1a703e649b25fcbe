/*
 * Builds every reader configuration file when constructed, keeps them in a map keyed by file name,
 * and reports which of them the reader needs. The constructor takes the terminal configuration
 * from the properties and generates the files in a fixed order, giving each one the mag-only
 * setting before its generate call. A failure in any of the first six files throws
 * ConfigurationException and stops the construction. The EMV fallback file and the common AID file
 * are only logged when they fail and are then left out of the map. getChangedFiles compares the
 * stored revisions with a name-to-revision map supplied by the caller.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

class ConfigFileSet
{
    /**
     * Keyed by getFileName(); if two generated files report the same name, the one generated later
     * replaces the earlier one.
     */
    private HashMap<String, IMiuraFile> files = new HashMap<>();
    private TerminalConfigParser terminalConfiguration;
    private ChipDnaMobileProperties properties;

    ConfigFileSet(ChipDnaMobileProperties properties) throws ConfigurationException
    {
        // Read before generateFiles because every generate call below is passed this parser.
        terminalConfiguration = properties.getTerminalConfiguration();

        this.properties = properties;

        generateFiles();
    }


    private void generateFiles() throws ConfigurationException
    {

        boolean isMagOnly = false;
        // Mag-only means bit 0x1 is clear and bit 0x2 is set. Flags 0x02 give true, while 0x03 or
        // 0x00 give false.
        if((properties.cardDataInputCapability.flags & 1) == 0 && (properties.cardDataInputCapability.flags & 2) != 0)
        {
            isMagOnly = true;
        }

        Timber.i("Generating config files. [isMagOnly=%s]", isMagOnly);
        AidConfigFile aidConfig = new AidConfigFile();
        // The mag-only flag is set before generate because buildContent may read it while
        // producing the content.
        aidConfig.setMagOnly(isMagOnly);     //TODO put this all in some "apply" method?
        if (aidConfig.generate(terminalConfiguration, properties))
        {
            files.put(aidConfig.getFileName(), aidConfig);
        }
        else
        {
            Timber.w("Failed to create %s", aidConfig.getFileName());
            // Throwing stops generation at this point, so none of the later files are built and
            // the constructor fails.
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        ArqcConfigFile arqcConfig = new ArqcConfigFile();
        arqcConfig.setMagOnly(isMagOnly);
        if (arqcConfig.generate(terminalConfiguration, properties))
        {
            files.put(arqcConfig.getFileName(), arqcConfig);
        }
        else
        {
            Timber.w("Failed to create %s", arqcConfig.getFileName());
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        ContactEmvConfigFile contactEmvConfig = new ContactEmvConfigFile();
        contactEmvConfig.setMagOnly(isMagOnly);
        if (contactEmvConfig.generate(terminalConfiguration, properties))
        {
            files.put(contactEmvConfig.getFileName(), contactEmvConfig);
        }
        else
        {
            Timber.w("Failed to create %s", contactEmvConfig.getFileName());
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        TcdolConfigFile tcdolConfig = new TcdolConfigFile();
        tcdolConfig.setMagOnly(isMagOnly);
        if (tcdolConfig.generate(terminalConfiguration, properties))
        {
            files.put(tcdolConfig.getFileName(), tcdolConfig);
        }
        else
        {
            Timber.w("Failed to create %s", tcdolConfig.getFileName());
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        TrmdolConfigFile trmdolConfig = new TrmdolConfigFile();
        trmdolConfig.setMagOnly(isMagOnly);
        if (trmdolConfig.generate(terminalConfiguration, properties))
        {
            files.put(trmdolConfig.getFileName(), trmdolConfig);
        }
        else
        {
            Timber.w("Failed to create %s", trmdolConfig.getFileName());
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // The contactless variant is chosen from the terminal configuration version and the no-CVM
        // refund setting; a null result means there is no variant for that combination.
        ContactlessConfigFile contactlessConfig = ContactlessConfigFile.createForVersion(terminalConfiguration.getVersion(), properties.isNoCvmRefundsSupported());
        if(contactlessConfig == null)
        {
            Timber.w("Failed to create contactless.cfg");
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        // Contactless is also treated as mag-only when bits 0x4 and 0x8 are both clear. For
        // example, flags 0x01 leave isMagOnly false, but this file still gets true.
        contactlessConfig.setMagOnly(isMagOnly || ((properties.cardDataInputCapability.flags & 4) == 0
                                                    && (properties.cardDataInputCapability.flags & 8) == 0));
        if (contactlessConfig.generate(terminalConfiguration, properties))
        {
            files.put(contactlessConfig.getFileName(), contactlessConfig);
        }
        else
        {
            Timber.w("Failed to create %s", contactlessConfig.getFileName());
            throw new ConfigurationException(ConfigurationErrorCode.ConfigFileGenerationFailed);
        }

        EmvFallbackConfigFile emvFallbackConfig = new EmvFallbackConfigFile();
        emvFallbackConfig.setMagOnly(isMagOnly);
        if (emvFallbackConfig.generate(terminalConfiguration, properties))
        {
            files.put(emvFallbackConfig.getFileName(), emvFallbackConfig);
        }
        else
        {
            // This failure does not stop generation. The file is simply missing from the map, so
            // getChangedFiles and getFileNames never report it.
            Timber.w("Optional file %s failed to generate", emvFallbackConfig.getFileName());
        }


        // No setMagOnly call is made here, so this file keeps the default false.
        EmvCommonAidConfigFile emvCommonAidConfigFile = new EmvCommonAidConfigFile();
        if (emvCommonAidConfigFile.generate(terminalConfiguration, properties))
        {
            files.put(emvCommonAidConfigFile.getFileName(), emvCommonAidConfigFile);
        }
        else
        {
            Timber.i("Optional file %s failed to generate", emvCommonAidConfigFile.getFileName());
        }

        Timber.i("Configuration file generated successfully");
        Timber.i("Generated Files: %s", files.values().toString());
    }

    /**
     * Returns every stored file whose name is missing from requestedFiles or whose revision
     * differs, ignoring case. For example, stored {a:"3", b:"5"} against requested {a:"3", b:"4"}
     * returns only b. Requested names that are not stored are ignored.
     */
    public HashMap<String, IMiuraFile> getChangedFiles(HashMap<String, String> requestedFiles)
    {
        HashMap<String, IMiuraFile> changedFiles = new  HashMap<>();

        for (String key : files.keySet())
        {
            if (requestedFiles.containsKey(key))
            {
                if (!files.get(key).getRevision().equalsIgnoreCase(requestedFiles.get(key)))
                    changedFiles.put(key, files.get(key));
            }
            else
            {
                changedFiles.put(key, files.get(key));
            }
        }

        return changedFiles;
    }

    public ArrayList<String> getFileNames()
    {
        // Returns a fresh list, so callers can modify it freely; its order follows the HashMap,
        // not the generation order.
        return new ArrayList<>(files.keySet());
    }
}
