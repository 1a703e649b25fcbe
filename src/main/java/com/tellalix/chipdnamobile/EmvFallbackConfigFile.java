/*
 * Builds emv-fallback.cfg, which lists, for each RID, the fallback application block configured
 * for contact EMV applications. buildContent finds the first ContactEMV config and uses
 * hasFallbackBlock to check that some application has a Miura.FallbackApplicationBlock default. It
 * then writes one section per RID that has a non-empty value. Without such a config or value it
 * defers to loadFromProperties; otherwise the CRC32 of the sections becomes the revision in a
 * prepended header.
 */
package com.tellalix.chipdnamobile;

import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/* package */ class EmvFallbackConfigFile extends ConfigFile {

  /**
   * Assigned by buildContent before hasFallbackBlock reads it.
   */
  private TerminalConfigParser terminalConfig;

  /* package */ EmvFallbackConfigFile() {
    fileName = "emv-fallback.cfg";
  }

  @Override
  protected boolean buildContent(TerminalConfigParser terminalConfig) {
    if (magOnly) {
      createEmptyFile();
      return true;
    }
    this.terminalConfig = terminalConfig;
    Config config = null;
    for (Config _config : terminalConfig.configs) {
      if (_config.getInterfaceType() == Config.InterfaceType.ContactEMV) {
        config = _config;
        break;
      }
    }
    if (config == null || !hasFallbackBlock(config))
      return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
    StringBuilder builder = new StringBuilder();
    if (!appendBlockedRids(config, builder))
      return false;
    byte[] bytes = builder.toString().getBytes();
    Checksum crc = new CRC32();
    crc.update(bytes, 0, bytes.length);
    revision = Long.toHexString(crc.getValue()).toUpperCase(Locale.US);
    builder.insert(0, String.format("# $Revision: %s $%s", revision, NEWLINE));
    fileData = builder.toString().getBytes();
    return true;
  }

  /**
   * Returns true as soon as any application has a default for the block, even an empty one.
   */
  private boolean hasFallbackBlock(Config config) {
    if (config == null)
      return false;
    List<TerminalConfigurationApplication> applications = config.getApplications();
    for (TerminalConfigurationApplication application : applications) {
      String value = terminalConfig.getDefaultValueForType(application.getIdentifier(), "Miura.FallbackApplicationBlock", Config.InterfaceType.ContactEMV);
      if (value != null)
        return true;
    }
    return false;
  }

  private boolean appendBlockedRids(Config config, StringBuilder builder) {
    List<TerminalConfigurationApplication> applications = config.getApplications();
    // Applications are grouped by the first ten identifier characters and removed group by group
    // from the list returned by getApplications. Within a group, only the first application with a
    // non-empty value of its own produces a section. This reads the application's value rather
    // than the terminalConfig default that hasFallbackBlock checked, so it can write no section
    // and still return true.
    while (applications.size() > 0) {
      TerminalConfigurationApplication application = applications.get(0);
      String rid = application.getIdentifier().substring(0, 10);
      List<TerminalConfigurationApplication> sameRidApps = TerminalConfigurationApplication.getApplicationsWithPrefix(config, rid);
      boolean foundBlock = false;
      for (TerminalConfigurationApplication app : sameRidApps) {
        if (!foundBlock) {
          String value = app.getValueByName("Miura.FallbackApplicationBlock");
          if (value != null && value.length() > 0) {
            Timber.i("Blocked application fallback tag found [rid=%s, value=%s]", rid, value);
            appendEntry(rid.toUpperCase(Locale.US), value, builder);
            foundBlock = true;
          }
        }
        applications.remove(app);
      }
    }
    return true;
  }

  /**
   * Writes an INI-style section, a [RID] header followed by ApplicationBlocked = value, and writes
   * nothing when either argument is null or empty.
   */
  @Override
  protected void appendEntry(String rid, String fallbackBlock, StringBuilder builder) {
    if (rid == null || rid.length() == 0 || fallbackBlock == null || fallbackBlock.length() == 0)
      return;
    builder.append(String.format("[%s]%s", rid, NEWLINE));
    builder.append(String.format("ApplicationBlocked = %s%s", fallbackBlock, NEWLINE));
  }
}
