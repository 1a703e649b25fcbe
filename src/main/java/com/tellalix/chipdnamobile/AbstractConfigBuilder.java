/*
 * Builds a text configuration for a contactless reader as KEY=VALUE lines grouped into sections
 * such as TERM and DRL, then stamps it with a CRC32 revision. A caller starts with build, which
 * resets the shared state: buffer, config source, properties, simulated flag, checksum and
 * contents. The section builders then append to that one buffer in whatever order they are called.
 * finish computes the checksum over the body, prepends a revision comment line and fixes the bytes
 * that getData returns. appendTag is the common writer for every section, so a null value drops
 * its tag without a trace.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/**
 * Instances can be reused, because build resets every field before a new run.
 */
abstract class AbstractConfigBuilder implements ContactlessConfigBuilder {
    /**
     * Static and not final, so it is shared by all builders; it ends every tag line and every
     * section, and its value does not depend on the platform.
     */
    protected static String newline = "\n";

    /**
     * Stays null until build runs, so calling any section builder or finish first throws
     * NullPointerException.
     */
    protected StringBuilder buffer = null;
    protected TerminalConfigParser configSource;
    protected ChipDnaMobileProperties properties;
    protected boolean simulated;
    /**
     * Stays null until finish runs; getRevision returns it.
     */
    protected String checksum;
    protected byte[] contents;

    @Override
    public void build(TerminalConfigParser configSrc, ChipDnaMobileProperties props, boolean sim) {
        buffer = new StringBuilder();
        configSource = configSrc;
        properties = props;
        simulated = sim;
        // Clearing these means getRevision and getData return null again until finish runs for
        // this build.
        checksum = null;
        contents = null;
    }

    @Override
    public boolean buildTerminalConfig() {
        // The TERM header comes first, then its tag lines; the blank line appended at the end
        // closes the section.
        buffer.append(String.format("TERM=%s", newline));
        // Most tags are looked up by their own tag name for the ContactlessEMV interface, and
        // appendTag skips any lookup that returns null.
        appendTag("5F57", configSource.getValueForInterface("5F57", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C00", configSource.getValueForInterface("9C00", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C01", configSource.getValueForInterface("9C01", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C09", configSource.getValueForInterface("9C09", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9C20", configSource.getValueForInterface("9C20", Config.InterfaceType.ContactlessEMV), buffer);
        appendTag("9F16", configSource.getValueForInterface("9F16", Config.InterfaceType.ContactlessEMV), buffer); // Merchant ID
        // The country code comes from properties rather than the config source and goes through
        // padLeft with '0' and a width of 4.
        appendTag("9F1A", ChipDnaMobileUtils.padLeft(properties.getCountryCode(), '0', 4), buffer); // Country Code
        appendTag("9F1C", configSource.getValueForInterface("9F1C", Config.InterfaceType.ContactlessEMV), buffer); // Terminal Identification
        appendTag("9F1E", configSource.getValueForInterface("9F1E", Config.InterfaceType.ContactlessEMV), buffer); // IFD Serial Number
        appendTag("9F33", configSource.getValueForInterface("9F33", Config.InterfaceType.ContactlessEMV), buffer); // Terminal Capabilities
        appendTag("9F4E", configSource.getValueForInterface("9F4E", Config.InterfaceType.ContactlessEMV), buffer); // Merchant Data
        // These three action codes are fetched by named default keys rather than by tag name, and
        // are written under FF0D to FF0F.
        appendTag("FF0D", configSource.getDefaultValueForInterface("TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV), buffer); // Terminal Action Code - Default
        appendTag("FF0E", configSource.getDefaultValueForInterface("TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV), buffer); // Terminal Action Code - Denial
        appendTag("FF0F", configSource.getDefaultValueForInterface("TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV), buffer); // Terminal Action Code - Online
        appendTag("DF8104", configSource.getValueForInterface("DF8104", Config.InterfaceType.ContactlessEMV), buffer); // Terminal TTQ
        appendTag("DF8105", configSource.getValueForInterface("DF8105", Config.InterfaceType.ContactlessEMV), buffer); // CDCVMCAPABILITY
        appendTag("DF811C", configSource.getValueForInterface("DF811C", Config.InterfaceType.ContactlessEMV), buffer); // MStripePreprocessingSupport
        appendTag("DF811D", configSource.getValueForInterface("DF811D", Config.InterfaceType.ContactlessEMV), buffer); // MStripePreprocessingFloorLimit

        appendTag("DFDF01", configSource.getValueForInterface("DFDF01", Config.InterfaceType.ContactlessEMV), buffer); // DEFTRACOPT
        appendTag("DFDF13", configSource.getValueForInterface("DFDF13", Config.InterfaceType.ContactlessEMV), buffer); // DEFEMVCAPABILITIES
        appendTag("DFDF14", configSource.getValueForInterface("DFDF14", Config.InterfaceType.ContactlessEMV), buffer); // DEFCLOCKFORMAT
        appendTag("DFDF16", configSource.getValueForInterface("DFDF16", Config.InterfaceType.ContactlessEMV), buffer); // DEFCASHBACKLOCATION

        appendTag("DFDF20", configSource.getValueForInterface("DFDF20", Config.InterfaceType.ContactlessEMV), buffer); // TMRISKBYPASSLIMIT
        appendTag("DFDF21", configSource.getValueForInterface("DFDF21", Config.InterfaceType.ContactlessEMV), buffer); // TMRISKTHRESHOLDAPPROVE
        appendTag("DFDF23", configSource.getValueForInterface("DFDF23", Config.InterfaceType.ContactlessEMV), buffer); // TMRISKTHRESHOLDDECLINE
        appendTag("DFDF51", configSource.getValueForInterface("DFDF51", Config.InterfaceType.ContactlessEMV), buffer); // TMUPLOADPOLICY
        appendTag("DFDF52", configSource.getValueForInterface("DFDF52", Config.InterfaceType.ContactlessEMV), buffer); // TMUPLOADFILTER
        appendTag("DFDF53", configSource.getValueForInterface("DFDF53", Config.InterfaceType.ContactlessEMV), buffer); // TMISSUPPORTED
        appendTag("DFDF54", configSource.getValueForInterface("DFDF54", Config.InterfaceType.ContactlessEMV), buffer); // TMSUMMARYINDEX
        appendTag("DFDF55", configSource.getValueForInterface("DFDF55", Config.InterfaceType.ContactlessEMV), buffer); // TMCOLLECTIONLOCATION
        appendTag("DFDF56", configSource.getValueForInterface("DFDF56", Config.InterfaceType.ContactlessEMV), buffer); // TMCOLLECTIONSIZE
        appendTag("DFDF57", configSource.getValueForInterface("DFDF57", Config.InterfaceType.ContactlessEMV), buffer); // TMCOLLECTIONFLAGS
        appendTag("DFDF58", configSource.getValueForInterface("DFDF58", Config.InterfaceType.ContactlessEMV), buffer); // TMCOLLECTIONSTARTDATE
        appendTag("DFDF59", configSource.getValueForInterface("DFDF59", Config.InterfaceType.ContactlessEMV), buffer); // TMCOLLECTIONENDDATE
        appendTag("DFDF60", configSource.getValueForInterface("DFDF60", Config.InterfaceType.ContactlessEMV), buffer); // TMCOLLECTIONPATH

        appendTag("70", configSource.getValueForInterface("70", Config.InterfaceType.ContactlessEMV), buffer); // EMV Template

        // The blank line marks the end of the TERM section.
        buffer.append(newline);

        // Always reports success; missing values only leave their tags out.
        return true;
    }

    /**
     * Writes one line as TAG=VALUE followed by the newline, with the value uppercased in
     * Locale.US; a null tag or value writes nothing.
     */
    protected void appendTag(String tagName, String tagValue, StringBuilder sb) {
        if (tagName == null || tagValue == null) {
            // Don't add missing tags
            return;
        }

        // An empty tag name only logs a warning, and the line is still written as "=VALUE".
        if (tagName.isEmpty()) {
            Timber.w("error: %s", String.format("No ID set for Tag %s %s in terminalconfig", tagName, tagValue));
        }

        // replace removes every "0x" in the name, not only a leading one; for example,
        // appendTag("0x9F1A", "0826ab", sb) writes "9F1A=0826AB".
        sb.append(String.format("%s=%s%s",
                tagName.startsWith("0x") ? tagName.replace("0x", "") : tagName,
                tagValue.toUpperCase(Locale.US),
                newline
        ));
    }

    @Override
    public boolean buildDynamicLimitConfig(Config config) {
        // Writes one DRL section per record, in list order; an empty list writes nothing and still
        // returns true.
        for (DrlRecord record : config.getDrlRecords()) {
            Timber.i("Building contactless emv dynamic reader limit config [apid=%s]", record.getName());

            // Every DRL header carries the same fixed value, whatever the record holds.
            buffer.append(String.format("DRL=A000000003%s", newline));

            appendTag("9F5A", record.getName(), buffer);  // Application Provider Identifier (APID)
            // The boolean is written as "01" or "00".
            appendTag("DF01", record.isStatusCheck() ? "01" : "00", buffer);  // Status Check Required
            // Optional limits are left out when null instead of being given a default value.
            if (record.getZeroCheckMode() != null) {
                appendTag("DF02", Tlv.toHex(new byte[]{record.getZeroCheckMode().getMode()}), buffer);  // Zero Amount Check Mode
            }

            if (record.getTxnLimit() != null) {
                // Each amount is passed to padLeft with '0' and a width of 12.
                appendTag("DF03", ChipDnaMobileUtils.padLeft(record.getTxnLimit().toString(), '0', 12), buffer);  // Contactless Transaction Limit
            }

            if (record.getTerminalFloorLimit() != null) {
                appendTag("DF04", ChipDnaMobileUtils.padLeft(record.getTerminalFloorLimit().toString(), '0', 12), buffer);  // Contactless Floor Limit
            }

            if (record.getCvmLimit() != null) {
                appendTag("DF05", ChipDnaMobileUtils.padLeft(record.getCvmLimit().toString(), '0', 12), buffer);  // Contactless CVM Limit
            }

            buffer.append(newline);
        }

        return true;
    }

    @Override
    public void finish() {
        // The body is encoded with the platform default charset, before the header exists, so the
        // revision line is not covered by its own CRC.
        byte[] bodyBytes = buffer.toString().getBytes();

        Checksum checksum = new CRC32();
        checksum.update(bodyBytes, 0, bodyBytes.length);

        // toHexString drops leading zeros, so a CRC of 0x0A1B2C3D becomes "A1B2C3D", which is
        // seven digits and not eight.
        this.checksum = Long.toHexString(checksum.getValue()).toUpperCase(Locale.US);
        // The revision comment becomes the first line of the output.
        buffer.insert(0, String.format("# $Revision: %s $%s", this.checksum, newline));

        // This is a snapshot, so appends made to buffer after finish do not change getData until
        // finish runs again.
        contents = buffer.toString().getBytes();
    }

    @Override
    public String getRevision() {
        return checksum;
    }

    @Override
    public byte[] getData() {
        return contents;
    }
}
