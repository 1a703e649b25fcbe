package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * Configuration request. A partial request names the UTC of the last configuration it applied
 * (the LastUpdateUtc the TMS sent with it), so only changes since then come back; a full request
 * leaves it out.
 */
class TmsConfigRequest extends TmsRequestBase {

    private final SessionConfig sessionConfig;
    private final boolean full;

    TmsConfigRequest(ChipDnaMobileProperties properties, SessionConfig sessionConfig, boolean full) {
        super(properties);
        this.sessionConfig = sessionConfig;
        this.full = full;
    }

    @Override
    protected String getRequestType() {
        return "config";
    }

    @Override
    protected void writeBody(XMLWriter xwriter) throws IOException {
        String lastUpdateUtc = sessionConfig.getLastConfigUpdateUtc();
        if (!full && lastUpdateUtc != null && lastUpdateUtc.length() > 0) {
            xwriter.writeElementString("LastUpdateUtc", lastUpdateUtc);
        }
    }
}
