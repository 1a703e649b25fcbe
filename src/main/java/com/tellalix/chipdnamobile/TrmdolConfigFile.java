/*
 * Builds TRMDOL.CFG from the comma-separated Miura.TRMDOL default of the contact EMV interface.
 * Each tag is written on its own line, followed by a revision line holding the CRC32 of those
 * lines. When no value is configured it defers to loadFromProperties, and magOnly yields an empty
 * file.
 */
package com.tellalix.chipdnamobile;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

/* package */ class TrmdolConfigFile extends ConfigFile {

  /* package */ TrmdolConfigFile() {
    fileName = "TRMDOL.CFG";
  }

  @Override
  protected boolean buildContent(TerminalConfigParser terminalConfig) {
    if (magOnly) {
      createEmptyFile();
      return true;
    }
    String value = terminalConfig.getDefaultValueForInterface("Miura.TRMDOL", Config.InterfaceType.ContactEMV);
    if (value != null) {
      String[] tags = value.split(",");
      StringBuilder builder = new StringBuilder();
      for (String tag : tags) {
        // Entries are not trimmed, so the hex check sees any spaces around commas; the first
        // rejected entry makes the build fail.
        if (TlvCodec.isHexString(tag)) {
          builder.append(String.format("%s%s", tag, NEWLINE));
          continue;
        }
        Timber.w("Invalid config file value [file=%s, value=%s]", fileName, tag);
        return false;
      }
      byte[] bytes = builder.toString().getBytes();
      Checksum crc = new CRC32();
      crc.update(bytes, 0, bytes.length);
      revision = Long.toHexString(crc.getValue()).toUpperCase(Locale.US);
      // The revision line is appended after the tags rather than inserted before them as in the
      // other EMV files.
      builder.append(String.format("# $Revision: %s $%s", revision, NEWLINE));
      fileData = builder.toString().getBytes();
      return true;
    }
    return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
  }
}
