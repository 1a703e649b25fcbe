/*
 * Attaches log files to a "log" request. Each file is read fully into memory, gzipped and
 * Base64-encoded, then written as a Log element named after the file, all inside one Logs element.
 * An empty list writes nothing.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import com.tellalix.internal.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

class LogFilesSection extends TmsRequestBase {

    private ArrayList<File> logFiles;

    LogFilesSection(ChipDnaMobileProperties properties, ArrayList<File> logFiles) {
        super(properties);
        this.logFiles = logFiles;
    }

    @Override
    protected void writeBody(XMLWriter w) throws IOException {

        if (logFiles.size() > 0) {
            w.writeStartElement("Logs");
            {
                for (File f : logFiles) {

                    w.writeStartElement("Log");
                    {
                        w.writeAttributeString("type", "file");
                        w.writeAttributeString("encoding", "gzip");
                        // getName gives the base name only, without its directory.
                        w.writeAttributeString("name", f.getName());

                        try {
                            // The whole file is buffered before encoding, so memory use grows with
                            // the largest log.
                            FileInputStream fIn = new FileInputStream(f);
                            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                            byte[] buff = new byte[1024];
                            int currentReadCount;

                            while ((currentReadCount = fIn.read(buff)) != -1) {
                                bOut.write(buff, 0, currentReadCount);
                            }

                            fIn.close();

                            // option 2 gzips the data before encoding
                            w.writeString(Base64.encodeBytes(bOut.toByteArray(), 2));
                        } catch (IOException ex) {
                            // Read and encode failures are both logged with the file name and then
                            // rethrown rather than skipped, so one unreadable file stops the whole
                            // section.
                            Timber.w(ex, "Failed to write log file (%s) to TMS request", f.getName());
                            throw ex;
                        }
                    }
                    w.writeEndElement();
                }
            }
            w.writeEndElement();
        }
    }

    @Override
    protected String getRequestType() {
        return "log";
    }
}
