/*
 * Produces ARQCDOL.CFG in the same way from the contact EMV default of Miura.ARQCDOL. A mag-only
 * build gets an empty file and a missing setting gets the properties file. Otherwise there is one
 * line per comma-separated hex entry, with a CRC32 revision footer.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/**
 * Generates the ARQCDOL.CFG file from the Miura.ARQCDOL configuration value
 *
 */
class ArqcConfigFile extends ConfigFile {
    /**
     * Constructor
     */
    ArqcConfigFile() {
        super();
        this.fileName = "ARQCDOL.CFG";
    }

    @Override
    protected boolean buildContent(TerminalConfigParser configs) {
        if (magOnly) {
            createEmptyFile();
            return true;
        }

        String arqcSelect = configs.getDefaultValueForInterface("Miura.ARQCDOL", Config.InterfaceType.ContactEMV);

        if (arqcSelect != null) {
            String[] arqcList = arqcSelect.split(",");

            StringBuilder out = new StringBuilder();

            for (String anArqcList : arqcList) {
                if (TlvCodec.isHexString(anArqcList)) {
                    out.append(String.format("%s%s", anArqcList, NEWLINE));
                } else {
                    Timber.w("Invalid config file value [file=%s, value=%s]", fileName, anArqcList);
                    // Any entry that fails the hex check stops the build and returns false, so no
                    // partial file data or revision is set.
                    return false;
                }
            }

            // The checksum covers exactly the bytes of the entry lines and leaves out the footer
            // appended afterwards, so the revision depends on the entries alone.
            final byte[] buffer = out.toString().getBytes();

            final Checksum checksum = new CRC32();
            checksum.update(buffer, 0, buffer.length);
            // Example: a CRC32 value of 0x0F3A gives revision "F3A", because toHexString drops
            // leading zeros.
            revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);
            fileData = out.append(String.format("# $Revision: %s $%s", revision, NEWLINE)).toString().getBytes();
            return true;
        } else {
            return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
        }
    }

}
