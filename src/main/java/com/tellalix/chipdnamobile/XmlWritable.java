package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

/**
 * Xml writable element type.
 * Entity type which supports XML output.
 */
interface XmlWritable {
    /**
     * Write the entity as an Xml element to a XML writer
     * @param writer XML writer to be used for output.
     * @throws TmsUpdateException if writing fails
     */
    void writeXml(XMLWriter writer) throws TmsUpdateException;
}
