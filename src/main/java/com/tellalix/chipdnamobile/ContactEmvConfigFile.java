/*
 * Builds the text of the contact EMV terminal file emv.cfg from the parsed terminal configuration.
 * buildContent picks the first ContactEMV config and writes three sections in order: global tags,
 * one block per RID shared by applications, and one block per AID, with blank lines between them.
 * The helpers read values through the terminalConfig field, so buildContent must store it before
 * calling them. A CRC32 of the finished body becomes the revision in a header line, and the result
 * goes into fileData. A missing or disabled config defers to loadFromProperties instead.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/* package */ class ContactEmvConfigFile extends ConfigFile {

  /**
   * Set at the start of each non-magOnly buildContent call and read by the three append helpers;
   * it stays null until then.
   */
  private TerminalConfigParser terminalConfig;

  /* package */ ContactEmvConfigFile() {
    fileName = "emv.cfg";
  }

  /**
   * In magOnly mode an empty file is produced and reported as success without reading any
   * configuration. The method returns false when the enabled config lists no applications, when a
   * floor limit cannot be parsed, or when a section builder fails. In each of those cases this
   * method never assigns fileData.
   */
  @Override
  protected boolean buildContent(TerminalConfigParser terminalConfig) {
    if (magOnly) {
      createEmptyFile();
      return true;
    }
    this.terminalConfig = terminalConfig;
    Config config = null;
    // Only the first config with the ContactEMV interface type is used; later ones of the same
    // type are ignored.
    for (Config _config : terminalConfig.configs) {
      if (_config.getInterfaceType() == Config.InterfaceType.ContactEMV) {
        config = _config;
        break;
      }
    }
    // A missing or disabled contact config falls back to the properties file.
    if (config == null) {
      Timber.w("Failed to locate contact emv configuration.");
    }
    if (config == null || !config.isEnabled())
      return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
    // A null application list is treated the same as an empty one, which also keeps the RID and
    // AID loops away from a null list.
    if (config.getApplications() == null || config.getApplications().size() == 0) {
      Timber.w("No applications found for %s", fileName);
      return false;
    }

    StringBuilder builder = new StringBuilder();
    if (!appendGlobalConfig(builder)) {
      Timber.w("Failed to build global config [file=%s]", fileName);
      return false;
    }
    builder.append(NEWLINE);
    if (!appendRidConfig(config, builder)) {
      Timber.w("Failed to build RID config [file=%s]", fileName);
      return false;
    }
    builder.append(NEWLINE);
    if (!appendAidConfig(config, builder)) {
      Timber.w("Failed to build AID config [file=%s", fileName);
      return false;
    }
    // The checksum covers only the section text, because the revision header is inserted
    // afterwards and so is not part of its own checksum. getBytes() uses the platform default
    // charset.
    byte[] crcBytes = builder.toString().getBytes();
    Checksum crc = new CRC32();
    crc.update(crcBytes, 0, crcBytes.length);
    // Long.toHexString does not pad, so a CRC of 0x0A1B2C3D gives the revision A1B2C3D.
    revision = Long.toHexString(crc.getValue()).toUpperCase(Locale.US);
    builder.insert(0, String.format("# $Revision: %s $%s", revision, NEWLINE));
    fileData = builder.toString().getBytes();
    return true;
  }

  /**
   * Writes terminal-wide tags: three values looked up by tag name, then currency and country from
   * properties, then the action-code and random-selection defaults. It has no failure path and
   * always returns true.
   */
  private boolean appendGlobalConfig(StringBuilder builder) {
    Timber.i("Building global contact emv config");
    appendEntry("9F33", terminalConfig.getValueForInterface("9F33", Config.InterfaceType.ContactEMV), builder);
    appendEntry("9F35", terminalConfig.getValueForInterface("9F35", Config.InterfaceType.ContactEMV), builder);
    appendEntry("9F40", terminalConfig.getValueForInterface("9F40", Config.InterfaceType.ContactEMV), builder);
    // The numeric currency code is left-padded with zeros to four characters, so 123 becomes 0123;
    // the country code on the next line is padded the same way.
    appendEntry("5F2A", ChipDnaMobileUtils.padLeft(properties.getConfigurationCurrency().getNumericCode(), '0', 4), builder);
    appendEntry("9F1A", ChipDnaMobileUtils.padLeft(properties.getCountryCode(), '0', 4), builder);
    appendEntry("FF0D", terminalConfig.getDefaultValueForInterface("TerminalActionCodeDefault", Config.InterfaceType.ContactEMV), builder);
    appendEntry("FF0E", terminalConfig.getDefaultValueForInterface("TerminalActionCodeDenial", Config.InterfaceType.ContactEMV), builder);
    appendEntry("FF0F", terminalConfig.getDefaultValueForInterface("TerminalActionCodeOnline", Config.InterfaceType.ContactEMV), builder);
    appendEntry("DFDF10", terminalConfig.getDefaultValueForInterface("RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV), builder);
    appendEntry("DFDF11", terminalConfig.getDefaultValueForInterface("RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV), builder);
    appendEntry("DFDF12", terminalConfig.getDefaultValueForInterface("RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV), builder);
    return true;
  }

  /**
   * Groups applications by the first ten characters of their identifier and writes one RID block
   * per group, taking every value from the first application of that group.
   */
  private boolean appendRidConfig(Config config, StringBuilder builder) {
    Timber.i("Starting contact emv config per RID");
    ArrayList<TerminalConfigurationApplication> applications = config.getApplications();
    // Each pass removes every application sharing the current RID from the list returned by
    // config.getApplications(), so the loop moves to the next RID and ends once that list is
    // empty.
    while (applications.size() > 0) {
      TerminalConfigurationApplication application = applications.get(0);
      // An identifier shorter than ten characters makes substring throw
      // StringIndexOutOfBoundsException.
      String rid = application.getIdentifier().substring(0, 10);
      List<TerminalConfigurationApplication> sameRidApps = TerminalConfigurationApplication.getApplicationsWithPrefix(config, rid);
      builder.append(String.format("RID=%s%s", rid.toUpperCase(Locale.US), NEWLINE));
      Timber.i("Building contact emv config per RID [rid=%s]", rid.toUpperCase(Locale.US));
      appendEntry("97", terminalConfig.getApplicationValueForType(application.getIdentifier(), "97", Config.InterfaceType.ContactEMV), builder);
      appendEntry("9F01", terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F01", Config.InterfaceType.ContactEMV), builder);
      appendEntry("9F09", terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F09", Config.InterfaceType.ContactEMV), builder);
      // The floor limit is configured as a decimal string but written as hex: 1000 becomes 3e8,
      // which is left-padded to eight characters as 000003e8. Long.toHexString yields lower case,
      // and nothing upper-cases it afterwards.
      String floorLimit = terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F1B", Config.InterfaceType.ContactEMV);
      if (floorLimit != null) {
        try {
          floorLimit = Long.toHexString(Long.parseLong(floorLimit));
        } catch (NumberFormatException e) {
          Timber.w(e, "Failed to parse floor limit tag: %s", floorLimit);
          return false;
        }
        appendEntry("9F1B", ChipDnaMobileUtils.padLeft(floorLimit, '0', 8), builder);
      }
      appendEntry("9F49", terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F49", Config.InterfaceType.ContactEMV), builder);
      appendEntry("FF0D", terminalConfig.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactEMV), builder);
      appendEntry("FF0E", terminalConfig.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactEMV), builder);
      appendEntry("FF0F", terminalConfig.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactEMV), builder);
      appendEntry("DFDF10", terminalConfig.getDefaultValueForType(application.getIdentifier(), "RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV), builder);
      appendEntry("DFDF11", terminalConfig.getDefaultValueForType(application.getIdentifier(), "RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV), builder);
      appendEntry("DFDF12", terminalConfig.getDefaultValueForType(application.getIdentifier(), "RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV), builder);
      builder.append(NEWLINE);
      // Removal goes through the shared application list, while sameRidApps is only iterated.
      for (TerminalConfigurationApplication _app : sameRidApps)
        applications.remove(_app);
    }
    return true;
  }

  /**
   * Writes one block per application, using the same tag set as the RID blocks but keyed by the
   * full identifier.
   */
  private boolean appendAidConfig(Config config, StringBuilder builder) {
    Timber.i("Starting contact emv config per AID");
    for (TerminalConfigurationApplication application : config.getApplications()) {
      Timber.i("Building contact emv config per AID [aid=%s]", application.getIdentifier());
      builder.append(String.format("AID=%s", application.getIdentifier().toUpperCase(Locale.US)));
      // A primary application gets an asterisk after its upper-cased identifier, giving a header
      // of the form AID=<identifier>*.
      if (application.isPrimaryFlag())
        builder.append("*");
      builder.append(NEWLINE);
      appendEntry("97", terminalConfig.getApplicationValueForType(application.getIdentifier(), "97", Config.InterfaceType.ContactEMV), builder);
      appendEntry("9F01", terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F01", Config.InterfaceType.ContactEMV), builder);
      appendEntry("9F09", terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F09", Config.InterfaceType.ContactEMV), builder);
      // Uses the same decimal-to-hex floor-limit conversion as the RID blocks, and a parse failure
      // here likewise fails the whole file.
      String floorLimit = terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F1B", Config.InterfaceType.ContactEMV);
      if (floorLimit != null) {
        try {
          floorLimit = Long.toHexString(Long.parseLong(floorLimit));
        } catch (NumberFormatException e) {
          Timber.w(e, "Failed to parse floor limit tag: %s", floorLimit);
          return false;
        }
        appendEntry("9F1B", ChipDnaMobileUtils.padLeft(floorLimit, '0', 8), builder);
      }
      appendEntry("9F49", terminalConfig.getApplicationValueForType(application.getIdentifier(), "9F49", Config.InterfaceType.ContactEMV), builder);
      appendEntry("FF0D", terminalConfig.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactEMV), builder);
      appendEntry("FF0E", terminalConfig.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactEMV), builder);
      appendEntry("FF0F", terminalConfig.getDefaultValueForType(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactEMV), builder);
      appendEntry("DFDF10", terminalConfig.getDefaultValueForType(application.getIdentifier(), "RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV), builder);
      appendEntry("DFDF11", terminalConfig.getDefaultValueForType(application.getIdentifier(), "RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV), builder);
      appendEntry("DFDF12", terminalConfig.getDefaultValueForType(application.getIdentifier(), "RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV), builder);
      builder.append(NEWLINE);
    }
    return true;
  }
}
