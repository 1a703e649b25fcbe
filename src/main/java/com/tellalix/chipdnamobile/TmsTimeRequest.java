/*
 * A "status" request with an empty body, so its XML holds only the shared header and the deflate
 * response footer.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

class TmsTimeRequest extends TmsRequestBase {

    TmsTimeRequest(ChipDnaMobileProperties properties) {
        super(properties);
    }

    @Override
    protected String getRequestType() {
        return "status";
    }

    @Override
    protected void writeBody(XMLWriter xwriter) throws IOException {
    }
}
