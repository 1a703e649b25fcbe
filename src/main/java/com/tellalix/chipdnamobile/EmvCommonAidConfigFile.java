/*
 * Builds emv-common-aid.cfg, listing the identifiers of applications marked with the secondary
 * flag across every configuration section. buildContent gathers all applications, and when at
 * least one is flagged, joinAids turns the flagged ones into unique "AID=" lines. Those lines get
 * a CRC32 revision header; with none flagged the file is loaded from properties.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/**
 * Emv Common AID config file
 * Creates a config file containing AIDs which are to be included in
 * EMV common debit AID support.
 *
 */
class EmvCommonAidConfigFile extends ConfigFile {

    EmvCommonAidConfigFile() {
        super();
        this.fileName = "emv-common-aid.cfg";
    }

    @Override
    protected boolean buildContent(TerminalConfigParser configs) {
        ArrayList<TerminalConfigurationApplication> applications = new ArrayList<>();
        Boolean hasCommonDebit = false;

        for (Config config : configs.configs) {
            if (config.getApplications() != null && config.getApplications().size() > 0) {
                for (TerminalConfigurationApplication application : config.getApplications()) {
                    if (application.isSecondaryFlag()) {
                        hasCommonDebit = true;
                    }

                    applications.add(application);
                }
            }
        }

        if (hasCommonDebit) {
            String joined = joinAids(applications);
            StringBuilder aids = new StringBuilder(joined);
            byte[] buffer = aids.toString().getBytes();

            Checksum checksum = new CRC32();
            checksum.update(buffer, 0, buffer.length);
            revision = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);

            // The revision header is inserted at the start here, and the CRC32 was taken over the
            // joined AID lines alone, without the header.
            aids.insert(0, String.format("# $Revision: %s $%s", revision, NEWLINE));
            this.fileData = aids.toString().getBytes();

            return true;
        }

        return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
    }

    private String joinAids(ArrayList<TerminalConfigurationApplication> applications) {
        boolean first = true;
        // A set removes duplicates: two flagged applications with identifier "X" produce a single
        // "AID=X" line. Line order follows the set's iteration, not configuration order.
        HashSet<String> aids = new HashSet<>();

        for (TerminalConfigurationApplication application : applications) {
            // Only include Aids which have this flag set to TRUE
            if (application.isSecondaryFlag()) {
                Timber.i("Configuring common debit aid found [aid=%s]", application.getIdentifier());
                aids.add(String.format("AID=%s", application.getIdentifier()));
            }
        }

        StringBuilder out = new StringBuilder();

        // Lines are separated by NEWLINE with none after the last, so "AID=X" and "AID=Y" join as
        // "AID=X", NEWLINE, "AID=Y".
        for (String aid : aids) {
            if (first) {
                first = false;
            } else {
                out.append(NEWLINE);
            }

            out.append(aid);
        }

        return out.toString();
    }
}
