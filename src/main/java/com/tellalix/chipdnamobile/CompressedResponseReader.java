/*
 * Inflates a raw-deflate response stream fully into memory and writes the result to a new
 * temporary .xml file in the context's cache directory. The file is kept in tempFile so later code
 * can open it after readResponse returns, and deleteTempFile removes it.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class CompressedResponseReader extends TmsResponseParser {

    private Context context;
    /**
     * Set by each successful readResponse; a second call replaces the reference, so only the
     * latest file can be removed by deleteTempFile.
     */
    File tempFile;

    CompressedResponseReader(Context context) {
        this.context = context;
    }

    // Inflates the raw-deflate response body and stores it in a
    // temporary XML file in the cache directory.
    @Override
    void readResponse(InputStream requestBodyStream) throws TmsUpdateException {

        try {
            byte[] buffer = new byte[1024];
            ByteBuilder output = new ByteBuilder();

            // Passing true selects nowrap mode, where the body is plain deflate data with no zlib
            // header or checksum.
            InflaterInputStream zipStream = new InflaterInputStream(requestBodyStream, new Inflater(true));
            while (true) {
                int len = zipStream.read(buffer, 0, buffer.length);
                if (len <= 0) {
                    break;
                }
                output.append(buffer, 0, len);
            }

            requestBodyStream.close();
            zipStream.close();

            // Inflating to nothing is reported as a retrieval error, so no empty file is ever
            // created.
            if (output.size() == 0) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToRetrieveResponse);
            }

            tempFile = File.createTempFile("response", ".xml", context.getCacheDir());
            FileOutputStream tempOut = new FileOutputStream(tempFile);
            tempOut.write(output.toByteArray());
            tempOut.flush();
            tempOut.close();

        } catch (IOException e) {
            // Corrupt deflate data also arrives here as an IOException and is mapped to
            // UnableToReadResponse.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
    }

    /**
     * Does nothing when no file was written or it is already gone; the result of delete is
     * ignored.
     */
    void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }
}
