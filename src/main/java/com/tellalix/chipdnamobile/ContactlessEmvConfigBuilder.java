/*
 * Writes the COMB and APP sections for contactless EMV on top of the shared buffer, config source
 * and simulated flag that the base class sets in build. Both builders walk the applications in
 * config, skip any application whose transaction type is not SALE, and split its
 * "Miura.SupportedContactlessTransactionTypes" default on commas into two-digit codes. Each code
 * gets its own section, followed by a blank line; when the value is absent, a single "00" section
 * is written instead. Values are fetched from configSource by AID, and refund code "20" overrides
 * several of them, some only when simulated is set. An invalid code or an unparsable floor limit
 * makes the builder return false, and the sections already written stay in the buffer.
 */
package com.tellalix.chipdnamobile;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * buildTerminalConfig, buildDynamicLimitConfig, finish and appendTag are inherited, so this class
 * adds only the per-application sections.
 */
class ContactlessEmvConfigBuilder extends AbstractConfigBuilder implements ContactlessConfigBuilder {
    @Override
    public boolean buildCombinationConfig(Config config) {
        List<TerminalConfigurationApplication> applications = config.getApplications();

        for (TerminalConfigurationApplication application : applications) {
            // Only SALE applications produce sections; all others are skipped.
            if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.SALE) {
                continue;
            }

            String transactionTypes = configSource.getDefaultValueForType(application.getIdentifier(), "Miura.SupportedContactlessTransactionTypes", Config.InterfaceType.ContactlessEMV);
            // A null or empty list of types falls back to a single sale combination with code
            // "00".
            if (transactionTypes == null || transactionTypes.isEmpty()) {
                Timber.i("Transaction type tag not found, defaulting to sale only");
                if (!appendCombination(application, "00", buffer)) {
                    Timber.w("Failed to build combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), "00");

                    return false;
                }

                buffer.append(newline);
                continue;
            }

            // For example, "00,20" splits into ["00", "20"] and yields two COMB sections for the
            // same AID.
            String[] types = transactionTypes.split(",");

            // split drops trailing empty strings, so a value made only of commas, such as ",,",
            // yields an empty array and fails here.
            if (types == null || types.length == 0) {
                Timber.w("Invalid transaction type tag");
                return false;
            }

            for (String type : types) {
                // Every code must be exactly two characters and pass isDigits; "00, 20" fails
                // because " 20" has length 3.
                if (type == null || type.length() != 2 || !ChipDnaMobileUtils.isDigits(type)) {
                    Timber.w("Invalid transaction type value");
                    return false;
                }

                // A failure aborts the whole build, and the combinations written before it remain
                // in the buffer.
                if (!appendCombination(application, type, buffer)) {
                    Timber.w("Failed to build combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), type);
                    return false;
                }

                // A blank line separates each combination from the next.
                buffer.append(newline);
            }
        }

        return true;
    }

    /**
     * Method to get values for the COMB section from the config parser and write them to the current buffer
     *
     * @param application  aid block to extract some values from
     * @param tranType     transaction type this combination is for.
     * @param builder      Buffer to append the data to
     * @return true if it appended the value, false if failed to add to buffer.
     */
    private boolean appendCombination(TerminalConfigurationApplication application, String tranType, StringBuilder builder) {
        Timber.i("Building contactless emv reader combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), tranType);

        // Unlike the APP header, the COMB header carries the full AID, uppercased.
        builder.append(String.format("COMB=%s%s", application.getIdentifier().toUpperCase(Locale.US), newline));

        // The Kernel ID comes from a named default key and is not looked up by tag name.
        appendTag("9F2A", configSource.getDefaultValueForType(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV), builder);    // Kernel ID
        appendTag("9C", tranType, builder);    // Transaction Type

        appendTag("DF01", configSource.getDefaultValueForType(application.getIdentifier(), "StatusCheck", Config.InterfaceType.ContactlessEMV), builder);   // Status Check Required
        appendTag("DF02", configSource.getDefaultValueForType(application.getIdentifier(), "ZeroCheck", Config.InterfaceType.ContactlessEMV), builder);   // Zero Amount Check Mode

        // DF03 is written from this value before the variable is reused below for the floor limit.
        String overallContactlessTxnLimit = configSource.getDefaultValueForType(application.getIdentifier(), "OverallContactlessTransactionLimit", Config.InterfaceType.ContactlessEMV);
        if (overallContactlessTxnLimit != null) {
            appendTag("DF03", ChipDnaMobileUtils.padLeft(overallContactlessTxnLimit, '0', 12), builder);    // Contactless Transaction Limit
        }

        // For a refund ("20") on an AID starting A000000025, the floor limit is taken from
        // AmexContactlessRefundFloorLimit instead.
        if (tranType.equals("20") && application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025")) {
            overallContactlessTxnLimit = configSource.getDefaultValueForType(application.getIdentifier(), "AmexContactlessRefundFloorLimit", Config.InterfaceType.ContactlessEMV);
        }

        // In every other case, and also when that refund key is missing, TerminalFloorLimit is
        // used; code "00", for example, always takes TerminalFloorLimit.
        if (!tranType.equals("20") || !application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025") || overallContactlessTxnLimit == null) {
            overallContactlessTxnLimit = configSource.getDefaultValueForType(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV);
        }

        if (overallContactlessTxnLimit != null) {
            try {
                // The floor limit must be a plain decimal long; for example, "5000" parses to
                // 5000.
                long terminalFloorLimit = Long.parseLong(overallContactlessTxnLimit);

                // Long.toHexString(5000) gives "1388", so the same amount is then written both in
                // decimal and in hex.
                overallContactlessTxnLimit = Long.toHexString(terminalFloorLimit);

                // DF04 gets the decimal digits padded toward width 12, and 9F1B gets the hex
                // digits padded toward width 8; for 5000, that is "5000" and "1388" before
                // padding.
                appendTag("DF04", ChipDnaMobileUtils.padLeft(Long.toString(terminalFloorLimit), '0', 12), builder); // Contactless Floor Limit (decimal)
                appendTag("9F1B", ChipDnaMobileUtils.padLeft(overallContactlessTxnLimit, '0', 8), builder);        // Terminal Floor Limit (hex)
            } catch (NumberFormatException ex) {
                // A value such as "50.00" lands here, and the COMB section stays half-written in
                // the buffer.
                Timber.w(ex, "Failed to parse floor limit value: %s", overallContactlessTxnLimit);

                return false;
            }
        }

        String cvmLimit = configSource.getDefaultValueForType(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV);
        if (cvmLimit != null) {
            appendTag("DF05", ChipDnaMobileUtils.padLeft(cvmLimit, '0', 12), builder); // Contactless CVM Limit
        }

        String str = configSource.getDefaultValueForType(application.getIdentifier(), "VisaTransactionQualifiers", Config.InterfaceType.ContactlessEMV);
        // The fixed TTQ is used only when all three hold: the AID starts A000000003, simulated is
        // set, and the code is "20". Otherwise the configured value is written, or nothing when it
        // is null.
        if (application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000003") && this.simulated && tranType.equals("20")) {
            // Fixed TTQ for Visa refunds
            appendTag("9F66", "20004000", builder);
        } else {
            appendTag("9F66", str, builder); // TTQ - Terminal Transaction Qualifier
        }

        // The remaining tags come from named default keys, and any that are absent are skipped.
        appendTag("DF06", configSource.getDefaultValueForType(application.getIdentifier(), "Miura.PreProcessingSupport", Config.InterfaceType.ContactlessEMV), builder);
        appendTag("DF08", configSource.getDefaultValueForType(application.getIdentifier(), "Miura.AmexProcessingLimitSupport", Config.InterfaceType.ContactlessEMV), builder);   // Amex Contactless Limits Supported
        appendTag("9F29", configSource.getDefaultValueForType(application.getIdentifier(), "Miura.ExtendedSelectionSupport", Config.InterfaceType.ContactlessEMV), builder);  // Extended Selection Support
        // The method returns false only when the floor limit fails to parse.
        return true;
    }

    @Override
    public boolean buildApplicationConfig(Config config) {
        List<TerminalConfigurationApplication> applications = config.getApplications();

        for (TerminalConfigurationApplication application : applications) {
            if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.SALE)
                continue;

            String transactionTypes = configSource.getDefaultValueForType(application.getIdentifier(), "Miura.SupportedContactlessTransactionTypes", Config.InterfaceType.ContactlessEMV);
            // With no transaction types configured, a single "00" application section is written.
            if (transactionTypes == null || transactionTypes.isEmpty()) {
                if (!appendApplication(application, "00", buffer)) {
                    return false;
                }

                buffer.append(newline);
                continue;
            }

            String[] types = transactionTypes.split(",");

            // Reached when the value holds only commas, since split then returns an empty array.
            if (types == null || types.length == 0) {
                return false;
            }

            for (String type : types) {
                // Each code must be two characters and pass isDigits, or the build stops here with
                // the earlier sections left in the buffer.
                if (type == null || type.length() != 2 || !ChipDnaMobileUtils.isDigits(type)) {
                    Timber.w("%s is not a valid transaction type", type);
                    return false;
                }

                // appendApplication returns false only on an unparsable TerminalFloorLimit, and
                // only for AIDs that start A000000004.
                if (!appendApplication(application, type, buffer)) {
                    return false;
                }

                buffer.append(newline);
            }
        }

        return true;
    }

    private boolean appendApplication(TerminalConfigurationApplication application, String tranType, StringBuilder builder) {
        // The APP header takes substring(0, 10) of the identifier, so an identifier shorter than
        // ten characters throws StringIndexOutOfBoundsException.
        Timber.i("Building application config [aid=%s, transactiontype=%s]", application.getIdentifier(), tranType);

        // The APP line takes only the first 5 bytes of the AID
        builder.append(String.format("APP=%s%s", application.getIdentifier().substring(0, 10).toUpperCase(Locale.US), newline));

        // This value is used for the "APPLICATION"  and "COMBINATION"
        appendTag("9C", tranType, builder); // Transaction Type

        // These tags are fetched by tag name from the application-level values for this AID, and
        // missing ones are skipped.
        appendTag("9F01", configSource.getApplicationValueForType(application.getIdentifier(), "9F01", Config.InterfaceType.ContactlessEMV), builder); // Acquirer Identifier
        // The AID itself, uppercased, is written as 9F06.
        appendTag("9F06", application.getIdentifier().toUpperCase(Locale.US), builder);   // Application Identifier (AID) - terminal
        appendTag("9F09", configSource.getApplicationValueForType(application.getIdentifier(), "9F09", Config.InterfaceType.ContactlessEMV), builder); // Application Version Number - terminal
        appendTag("9F6D", configSource.getApplicationValueForType(application.getIdentifier(), "9F6D", Config.InterfaceType.ContactlessEMV), builder); // Contactless EMVApplicationCapabilities
        appendTag("9F15", configSource.getApplicationValueForType(application.getIdentifier(), "9F15", Config.InterfaceType.ContactlessEMV), builder); // Merchant Category Code
        appendTag("9F35", configSource.getApplicationValueForType(application.getIdentifier(), "9F35", Config.InterfaceType.ContactlessEMV), builder); // Terminal Type
        appendTag("9F40", configSource.getApplicationValueForType(application.getIdentifier(), "9F40", Config.InterfaceType.ContactlessEMV), builder); // Additional Terminal Capabilities
        appendTag("9F6E", configSource.getApplicationValueForType(application.getIdentifier(), "9F6E", Config.InterfaceType.ContactlessEMV), builder); // Contactless EMVApplicationCapabilities
        appendTag("9F7E", configSource.getApplicationValueForType(application.getIdentifier(), "9F7E", Config.InterfaceType.ContactlessEMV), builder); // Mobile Support Indicator

        // The kernel-specific block below is written only for AIDs with this prefix; every other
        // AID skips straight to tag 70.
        if (application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000004")) // mChip
        {
            // DF810C uses the same KernelID default that the COMB section writes as 9F2A.
            appendTag("DF810C", configSource.getDefaultValueForType(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV), builder);    // Kernel Identifier

            appendTag("DF8117", configSource.getApplicationValueForType(application.getIdentifier(), "DF8117", Config.InterfaceType.ContactlessEMV), builder); // mChipTransactionCapability

            String mChipCvmCapability = configSource.getDefaultValueForType(application.getIdentifier(), "MChipCvmCapability", Config.InterfaceType.ContactlessEMV);
            // A simulated refund forces the CVM capability to "08". The configured value is still
            // read but not written.
            if (this.simulated && tranType.equals("20")) {
                appendTag("DF8118", "08", builder);
            } else {
                appendTag("DF8118", mChipCvmCapability, builder); // mChipCvmCapability
            }

            String mChipNoCvmCapability = configSource.getDefaultValueForType(application.getIdentifier(), "MChipNoCvmCapability", Config.InterfaceType.ContactlessEMV);
            // A simulated refund likewise forces the No-CVM capability to "08".
            if (this.simulated && tranType.equals("20")) {
                appendTag("DF8119", "08", builder);
            } else {
                appendTag("DF8119", mChipNoCvmCapability, builder); // mChipNoCvmCapability
            }

            appendTag("DF811A", configSource.getApplicationValueForType(application.getIdentifier(), "DF811A", Config.InterfaceType.ContactlessEMV), builder);

            String onDeviceCvmSupported = configSource.getDefaultValueForType(application.getIdentifier(), "OnDeviceCvmSupported", Config.InterfaceType.ContactlessEMV);
            // A simulated refund forces DF811B to "00".
            if (this.simulated && tranType.equals("20")) {
                appendTag("DF811B", "00", builder);
            } else {
                appendTag("DF811B", onDeviceCvmSupported, builder); // Mobile capabilities
            }

            String mStripeCvmCapability = configSource.getDefaultValueForType(application.getIdentifier(), "MStripeCvmCapability", Config.InterfaceType.ContactlessEMV);
            // A simulated refund forces DF811E to "00".
            if (this.simulated && tranType.equals("20")) {
                appendTag("DF811E", "00", builder);
            } else {
                appendTag("DF811E", mStripeCvmCapability, builder); // mStripeCvmCapability
            }

            configSource.getDefaultValueForType(application.getIdentifier(), "MStripeNoCvmCapability", Config.InterfaceType.ContactlessEMV);
            // DF812C takes the application's own named value, not a configSource lookup.
            String str = application.getValueByName("MStripeNoCvmCapability");
            if (this.simulated && tranType.equals("20")) {
                appendTag("DF812C", "00", builder);
            } else {
                appendTag("DF812C", str, builder); // mStripeNoCvmCapability
            }

            appendTag("DF811F", configSource.getApplicationValueForType(application.getIdentifier(), "DF811F", Config.InterfaceType.ContactlessEMV), builder);
            appendTag("DF8120", configSource.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV), builder);

            str = configSource.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV);
            // Every refund, simulated or not, writes DF8121 as "FFFFFFFFFF" in place of the
            // configured denial code.
            if (tranType.equals("20")) {
                appendTag("DF8121", "FFFFFFFFFF", builder);
            } else {
                appendTag("DF8121", str, builder);
            }

            appendTag("DF8122", configSource.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV), builder);

            // A missing floor limit simply leaves DF8123 out.
            str = configSource.getDefaultValueForType(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV);
            if (str != null) {
                try {
                    long terminalFloorLimit = Long.parseLong(str);

                    // The value is parsed even for refunds, which always write twelve zeros, so a
                    // non-numeric floor limit fails the refund section as well.
                    if (tranType.equals("20")) {
                        appendTag("DF8123", "000000000000", builder);
                    } else {
                        appendTag("DF8123", ChipDnaMobileUtils.padLeft(Long.toString(terminalFloorLimit), '0', 12), builder);
                    }
                } catch (NumberFormatException ex) {
                    Timber.w(ex, "Failed to parse floor limit: %s", str);

                    // Returning false makes buildApplicationConfig stop and report failure.
                    return false;
                }
            }

            // The limits for DF8124, DF8125 and DF8126 are not parsed; each string is passed to
            // padLeft with '0' and a width of 12, as it is.
            str = configSource.getDefaultValueForType(application.getIdentifier(), "TxnLimit", Config.InterfaceType.ContactlessEMV);
            if (str != null)
                appendTag("DF8124", ChipDnaMobileUtils.padLeft(str, '0', 12), builder);

            str = configSource.getDefaultValueForType(application.getIdentifier(), "OnDeviceCvmLimit", Config.InterfaceType.ContactlessEMV);
            if (str != null)
                appendTag("DF8125", ChipDnaMobileUtils.padLeft(str, '0', 12), builder);

            // This Tag is called CVM - Miura
            str = configSource.getDefaultValueForType(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV);
            if (str != null)
                appendTag("DF8126", ChipDnaMobileUtils.padLeft(str, '0', 12), builder);

            // The last two kernel tags are fetched by tag name from the application-level values.
            appendTag("DF812D", configSource.getApplicationValueForType(application.getIdentifier(), "DF812D", Config.InterfaceType.ContactlessEMV), builder);
            appendTag("DF8130", configSource.getApplicationValueForType(application.getIdentifier(), "DF8130", Config.InterfaceType.ContactlessEMV), builder);

        }

        // Tag 70 is written for every AID, after the kernel block when there is one.
        appendTag("70", configSource.getApplicationValueForType(application.getIdentifier(), "70", Config.InterfaceType.ContactlessEMV), builder);

        configSource.getDefaultValueForType(application.getIdentifier(), "Miura.MastercardMagAppVersionOrAmexReaderCapabilities", Config.InterfaceType.ContactlessEMV);
        // This writes 9F6D a second time, from the application's named value, after the tag-keyed
        // 9F6D above; when both are non-null, the section holds two 9F6D lines.
        appendTag("9F6D", application.getValueByName("Miura.MastercardMagAppVersionOrAmexReaderCapabilities"), builder); // Mastercard mag app version or Amex reader capabilities

        // Any AID that does not start A000000004 always reaches this return.
        return true;
    }
}
