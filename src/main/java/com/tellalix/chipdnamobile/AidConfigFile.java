/*
 * Builds the AACDOL.CFG content from the contact EMV default of the Miura.AACDOL setting. A
 * mag-only build gets an empty file, and a missing setting falls back to the file held in
 * properties. Otherwise each comma-separated hex entry becomes one line, followed by a revision
 * footer.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/**
 * Generates the AACDOL.CFG file from the Miura.AACDOL configuration value
 *
 */
class AidConfigFile extends ConfigFile {

    /**
     * Constructor
     */
    AidConfigFile() {
        super();
        this.fileName = "AACDOL.CFG";
    }

    @Override
    protected boolean buildContent(TerminalConfigParser configs) {
        if (magOnly) {
            createEmptyFile();
            return true;
        }

        String aidSelect = configs.getDefaultValueForInterface("Miura.AACDOL", Config.InterfaceType.ContactEMV);

        if (aidSelect != null) {
            String[] aidList = aidSelect.split(",");

            StringBuilder out = new StringBuilder();

            for (String anAidList : aidList) {
                if (TlvCodec.isHexString(anAidList)) {
                    out.append(String.format("%s%s", anAidList, NEWLINE));
                } else {
                    Timber.w("Invalid config file value [file=%s, value=%s]", fileName, anAidList);
                    // One non-hex entry fails the whole file, and nothing from the earlier entries
                    // is kept.
                    return false;
                }
            }

            byte[] buffer = out.toString().getBytes();

            Checksum checksum = new CRC32();
            checksum.update(buffer, 0, buffer.length);
            // The revision is the CRC32 of the entry lines only, taken before the footer is added,
            // written as unpadded uppercase hex; a checksum of 0x0ABC12 gives "ABC12".
            revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);
            fileData = out.append(String.format("# $Revision: %s $%s", revision, NEWLINE)).toString().getBytes();
            return true;
        } else {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
    }

}
