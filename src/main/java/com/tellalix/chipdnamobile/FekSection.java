/*
 * A "fek" request section that passes the point-of-interaction to the base constructor and whose
 * writeBody adds no elements.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

class FekSection extends TmsRequestBase {
    
    FekSection(ChipDnaMobileProperties properties, TmsPointOfInteraction pos) {
        super(properties, pos);
    }

    @Override
    protected String getRequestType() {
        return "fek";
    }

    @Override
    protected void writeBody(XMLWriter w) throws IOException {
        
    }
}
