/*
 * Writes the contactless EMV reader sections into the inherited buffer, using values from
 * configSource for the ContactlessEMV interface and each application's transaction type.
 * buildCombinationConfig emits one COMB block per application, and buildApplicationConfig emits
 * one APP block per application, each block followed by a blank line. Both stop at the first
 * application whose floor limit cannot be parsed and return false, leaving the blocks already
 * written in the buffer. When the inherited simulated flag is set, refund applications get fixed
 * values for some qualifier and CVM tags in place of the configured ones.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;

import timber.log.Timber;

/* package */ class ContactlessEmvConfigFile extends AbstractConfigBuilder implements ContactlessConfigBuilder {

  /**
   * The shared buffer itself is passed as the builder, so each block goes straight into the
   * output.
   */
  @Override
  public boolean buildCombinationConfig(Config config) {
    for (TerminalConfigurationApplication application : config.getApplications()) {
      if (!appendCombination(application, buffer))
        return false;
      buffer.append(newline);
    }
    return true;
  }

  /**
   * Builds a COMB block keyed by the full upper-cased identifier, holding transaction type,
   * kernel, check flags, limits, qualifiers and reader support flags.
   */
  private boolean appendCombination(TerminalConfigurationApplication application, StringBuilder builder) {
    // Tag 9C carries 20 for REFUND applications and 00 for every other transaction type.
    String transactionType = application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND
        ? "20"
        : "00";
    Timber.i("Building contactless emv reader combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);
    builder.append(String.format("COMB=%s%s", application.getIdentifier().toUpperCase(Locale.US), newline));
    appendTag("9F2A", configSource.getDefaultValueForTransaction(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9C", transactionType, builder);
    appendTag("DF01", configSource.getDefaultValueForTransaction(application.getIdentifier(), "StatusCheck", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("DF02", configSource.getDefaultValueForTransaction(application.getIdentifier(), "ZeroCheck", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    // The overall transaction limit is padded to twelve characters without being parsed, so its
    // digits are written exactly as configured.
    String appLimit = configSource.getDefaultValueForTransaction(application.getIdentifier(), "OverallContactlessTransactionLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    if (appLimit != null)
      appendTag("DF03", ChipDnaMobileUtils.padLeft(appLimit, '0', 12), builder);
    // A refund whose identifier starts with A000000025 uses the AmexContactlessRefundFloorLimit
    // value when one is configured.
    String floorLimit = null;
    if (application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND && application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025")) {
      floorLimit = configSource.getDefaultValueForTransaction(application.getIdentifier(), "AmexContactlessRefundFloorLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    }
    // floorLimit is still null unless the refund-specific lookup ran and found a value, so the
    // general TerminalFloorLimit is read in every other case.
    if (application.getTransactionType() != TerminalConfigurationApplication.TransactionType.REFUND && !(application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025")) || floorLimit == null)
      floorLimit = configSource.getDefaultValueForTransaction(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    // The same value feeds two tags: DF04 as a twelve-digit decimal and 9F1B as eight-digit hex,
    // so 5000 gives 000000005000 and 00001388. Parsing to long first also drops any leading zeros
    // before padding.
    if (floorLimit != null) {
      try {
        String temp = floorLimit;
        floorLimit = Long.toHexString(Long.parseLong(floorLimit));
        appendTag("DF04", ChipDnaMobileUtils.padLeft(Long.toString(Long.parseLong(temp)), '0', 12), builder);
        appendTag("9F1B", ChipDnaMobileUtils.padLeft(floorLimit, '0', 8), builder);
      } catch (NumberFormatException e) {
        Timber.w(e, "Failed to parse floor limit value: %s", floorLimit);
        return false;
      }
    }
    // The CVM limit is padded like the overall limit, without parsing.
    String cvmLimit = configSource.getDefaultValueForTransaction(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    if (cvmLimit != null)
      appendTag("DF05", ChipDnaMobileUtils.padLeft(cvmLimit, '0', 12), builder);
    String terminalQualifiers = configSource.getDefaultValueForTransaction(application.getIdentifier(), "VisaTransactionQualifiers", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    // The fixed value 20004000 replaces the configured one only when a value exists, the
    // identifier starts with A000000003, simulated is set and the application is a refund.
    // Otherwise the configured value, possibly null, is passed through.
    if (terminalQualifiers != null && application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000003") && simulated && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND)
      appendTag("9F66", "20004000", builder);
    else
      appendTag("9F66", terminalQualifiers, builder);
    appendTag("DF06", configSource.getDefaultValueForTransaction(application.getIdentifier(), "Miura.PreProcessingSupport", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("DF08", configSource.getDefaultValueForTransaction(application.getIdentifier(), "Miura.AmexProcessingLimitSupport", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F29", configSource.getDefaultValueForTransaction(application.getIdentifier(), "Miura.ExtendedSelectionSupport", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    return true;
  }

  /**
   * Unlike the combination builder, this adds one more blank line after the last APP block.
   */
  @Override
  public boolean buildApplicationConfig(Config config) {
    for (TerminalConfigurationApplication application : config.getApplications()) {
      if (!appendApplication(application, buffer))
        return false;
      buffer.append(newline);
    }
    buffer.append(newline);
    return true;
  }

  /**
   * Builds an APP block headed by the first ten characters of the identifier, while 9F06 carries
   * the full identifier. Identifiers shorter than ten characters make substring throw.
   */
  private boolean appendApplication(TerminalConfigurationApplication application, StringBuilder builder) {
    String transactionType = application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND
        ? "20"
        : "00";
    Timber.i("Building application config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);
    builder.append(String.format("APP=%s%s", application.getIdentifier().substring(0, 10).toUpperCase(Locale.US), newline));
    appendTag("9C", transactionType, builder);
    appendTag("9F01", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F01", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F06", application.getIdentifier().toUpperCase(Locale.US), builder);
    appendTag("9F09", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F09", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F6D", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F6D", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F15", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F15", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F35", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F35", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F40", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F40", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F6E", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F6E", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F7E", configSource.getApplicationValueForTransaction(application.getIdentifier(), "9F7E", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    // The DF81xx kernel tags are written only for identifiers starting with A000000004; other
    // applications get just the common tags before and after this block.
    if (application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000004")) {
      appendTag("DF810C", configSource.getDefaultValueForTransaction(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      appendTag("DF8117", configSource.getApplicationValueForTransaction(application.getIdentifier(), "DF8117", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      String tempcvm = configSource.getDefaultValueForTransaction(application.getIdentifier(), "MChipCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      // For simulated refunds, each configured CVM capability value is replaced by a fixed one: 08
      // for DF8118 and DF8119, and 00 for DF811B, DF811E and DF812C. Missing values are still
      // passed through as null.
      if (tempcvm != null && simulated && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND)
        appendTag("DF8118", "08", builder);
      else
        appendTag("DF8118", tempcvm, builder);
      tempcvm = configSource.getDefaultValueForTransaction(application.getIdentifier(), "MChipNoCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (tempcvm != null && simulated && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND)
        appendTag("DF8119", "08", builder);
      else
        appendTag("DF8119", tempcvm, builder);
      appendTag("DF811A", configSource.getApplicationValueForTransaction(application.getIdentifier(), "DF811A", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      tempcvm = configSource.getDefaultValueForTransaction(application.getIdentifier(), "OnDeviceCvmSupported", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (tempcvm != null && simulated && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND)
        appendTag("DF811B", "00", builder);
      else
        appendTag("DF811B", tempcvm, builder);
      tempcvm = configSource.getDefaultValueForTransaction(application.getIdentifier(), "MStripeCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (tempcvm != null && simulated && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND)
        appendTag("DF811E", "00", builder);
      else
        appendTag("DF811E", tempcvm, builder);
      tempcvm = configSource.getDefaultValueForTransaction(application.getIdentifier(), "MStripeNoCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      tempcvm = application.getValueByName("MStripeNoCvmCapability");
      if (tempcvm != null && simulated && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND)
        appendTag("DF812C", "00", builder);
      else
        appendTag("DF812C", tempcvm, builder);
      appendTag("DF811F", configSource.getApplicationValueForTransaction(application.getIdentifier(), "DF811F", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      appendTag("DF8120", configSource.getDefaultValueForTransaction(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      appendTag("DF8121", configSource.getDefaultValueForTransaction(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      appendTag("DF8122", configSource.getDefaultValueForTransaction(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      // The floor limit is normalised through a long parse, so 0100 becomes 100 and is then padded
      // to 000000000100. It stays decimal here, unlike 9F1B in the combination block.
      String value = configSource.getDefaultValueForTransaction(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null) {
        try {
          value = Long.toString(Long.parseLong(value));
        } catch (NumberFormatException e) {
          Timber.w(e, "Failed to parse floor limit: %s", value);
          return false;
        }
        appendTag("DF8123", ChipDnaMobileUtils.padLeft(value, '0', 12), builder);
      }
      // The transaction, on-device CVM and CVM limits are padded to twelve characters as
      // configured, without parsing or validation.
      value = configSource.getDefaultValueForTransaction(application.getIdentifier(), "TxnLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null)
        appendTag("DF8124", ChipDnaMobileUtils.padLeft(value, '0', 12), builder);
      value = configSource.getDefaultValueForTransaction(application.getIdentifier(), "OnDeviceCvmLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null)
        appendTag("DF8125", ChipDnaMobileUtils.padLeft(value, '0', 12), builder);
      value = configSource.getDefaultValueForTransaction(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null)
        appendTag("DF8126", ChipDnaMobileUtils.padLeft(value, '0', 12), builder);
      appendTag("DF812D", configSource.getApplicationValueForTransaction(application.getIdentifier(), "DF812D", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
      appendTag("DF8130", configSource.getApplicationValueForTransaction(application.getIdentifier(), "DF8130", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    }
    // Tag 70 and the Miura.MastercardMagAppVersionOrAmexReaderCapabilities value under 9F6D are
    // appended for every application, after any kernel-specific tags.
    appendTag("70", configSource.getApplicationValueForTransaction(application.getIdentifier(), "70", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    appendTag("9F6D", configSource.getDefaultValueForTransaction(application.getIdentifier(), "Miura.MastercardMagAppVersionOrAmexReaderCapabilities", Config.InterfaceType.ContactlessEMV, application.getTransactionType()), builder);
    return true;
  }
}
