/*
 * Writes the Config element of a "config" request, carrying the stored last-update time in
 * yyyyMMddHHmmss form at level 0. When a full update is required or the section is suppressed,
 * writeBody writes nothing.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

class ConfigSection extends TmsRequestBase {

    private boolean suppressConfig;
    private SessionConfig config;

    ConfigSection(ChipDnaMobileProperties properties, SessionConfig config, boolean suppressConfig) {
        super(properties);
        this.suppressConfig = suppressConfig;
        this.config = config;
    }

    @Override
    protected void writeBody(XMLWriter writer) throws IOException {

        // Both flags must be false; either one leaves the body empty.
        if (config.isRequireFullConfigUpdate() == false && suppressConfig == false) {

            writer.writeStartElement("Config");
            {
                writer.writeAttributeString("level", "0");

                writer.writeStartElement("LastUpdateUtc");
                {
                    writer.writeAttributeString("format", "yyyyMMddHHmmss");
                    String lastUpdateTime = config.getLastConfigUpdateUtc();
                    // A null time still writes LastUpdateUtc, with only its format attribute and
                    // no text.
                    if (lastUpdateTime != null) {
                        writer.writeString(lastUpdateTime);
                    }
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
    }

    @Override
    protected String getRequestType() {
        return "config";
    }
}
