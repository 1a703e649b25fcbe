/*
 * Accepts any response and reads nothing from it, keeping no result.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;

class IgnoredResponseParser extends TmsResponseParser {
    
    @Override
    void readResponse(InputStream requestBodyStream) throws TmsUpdateException {
        
    }
}
