/*
 * A parser whose readResponse does nothing: it neither reads the stream nor stores a result.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;

class NullResponseParser extends TmsResponseParser {
    
    @Override
    void readResponse(InputStream requestBodyStream) throws TmsUpdateException {
        
    }
}
