/*
 * Base for TMS request messages that writeXml emits in three steps: the shared header, the
 * subclass body, then the footer, with any IOException turned into a TmsUpdateException. The
 * header opens the CardEaseTms root and a Request element whose type comes from getRequestType().
 * It then writes the application, platform, device and terminal credentials and a PinPad element
 * describing the card reader. Subclasses write their body inside the still-open Request element,
 * and the footer asks for a deflate response and closes both open elements.
 */
package com.tellalix.chipdnamobile;

import android.os.Build;

import com.tellalix.PointOfInteraction;
import com.tellalix.internal.XMLWriter;

import java.io.IOException;

abstract class TmsRequestBase implements XmlWritable {
    private TmsPointOfInteraction pointOfInteraction;
    private String terminalId;
    private String transactionKey;
    protected ChipDnaMobileProperties properties;


    /**
     * The reference passed here is null, so requests built this way never carry a uniqueIdentifier
     * attribute on PinPad.
     */
    TmsRequestBase(ChipDnaMobileProperties properties) {

        this.properties = properties;
        pointOfInteraction = new TmsPointOfInteraction(properties
                                                .getPoiInformation()
                                                .getMake(),
                                                properties.getPoiInformation().getModel(),
                                                properties.getPoiInformation().getFirmwareName(),
                                                properties.getPoiInformation().getFirmwareVersion(),
                                                properties.getPoiInformation().getSerialNumber(),
                                                null);
        // The terminal id and key are read once here, so later changes to properties do not reach
        // this request.
        terminalId = properties.getCardEaseTerminalId();
        transactionKey = properties.getTransactionKey();
    }

    /**
     * The caller's point of interaction may be null, in which case PinPad is written without
     * attributes.
     */
    TmsRequestBase(ChipDnaMobileProperties properties, TmsPointOfInteraction pointOfInteraction) {
        this.properties = properties;
        this.pointOfInteraction = pointOfInteraction;
        terminalId = properties.getCardEaseTerminalId();
        transactionKey = properties.getTransactionKey();
    }

    protected abstract String getRequestType();

    protected abstract void writeBody(XMLWriter xwriter) throws IOException;

    /**
     * Leaves CardEaseTms and Request open for writeBody(); writeResponseFooter() closes them.
     */
    protected void writeRequestHeader(XMLWriter xwriter) throws IOException {
        xwriter.writeStartDocument();
        xwriter.writeStartElement("CardEaseTms");
        xwriter.writeAttributeString("version", "2.0.0");

        xwriter.writeStartElement("Request");
        xwriter.writeAttributeString("type", getRequestType());

        xwriter.writeStartElement("Application");
        xwriter.writeAttributeString("version", ChipDnaMobileProperties.getVersion());
        xwriter.writeAttributeString("revision", properties.getApplicationIdentifier());
        xwriter.writeString(ChipDnaMobileProperties.getApplicationName());
        xwriter.writeEndElement();

        xwriter.writeStartElement("Platform");
        xwriter.writeAttributeString("version", Build.VERSION.RELEASE);
        xwriter.writeString("Android");
        xwriter.writeEndElement();

        xwriter.writeElementString("Manufacturer", Build.MANUFACTURER);

        xwriter.writeStartElement("Device");
        xwriter.writeString(Build.MODEL);
        xwriter.writeEndElement();

        xwriter.writeStartElement("Terminal");
        xwriter.writeAttributeString("format", "cardease");
        xwriter.writeElementString("TerminalId", terminalId);
        xwriter.writeElementString("TransactionKey", transactionKey);
        xwriter.writeEndElement();

        xwriter.writeStartElement("PinPad");
        if (pointOfInteraction != null) {
            if (pointOfInteraction.getMake() != null)
                xwriter.writeAttributeString("make", pointOfInteraction.getMake());

            if (pointOfInteraction.getModel() != null)
                xwriter.writeAttributeString("model", pointOfInteraction.getModel());

            if (pointOfInteraction.getSerialNumber() != null)
                xwriter.writeAttributeString("serialNumber", pointOfInteraction.getSerialNumber());

            if (pointOfInteraction.getFirmwareName() != null)
                xwriter.writeAttributeString("firmwareName", pointOfInteraction.getFirmwareName());

            if (pointOfInteraction.getFirmwareVersion() != null)
                xwriter.writeAttributeString("firmwareVersion", pointOfInteraction.getFirmwareVersion());

            if (pointOfInteraction.getReference() != null)
                xwriter.writeAttributeString("uniqueIdentifier", pointOfInteraction.getReference());
        }

        // The PinPad text depends on the reader kind. A CHB reader whose name contains neither
        // CHB20 nor CHB22 gets no text at all.
        if (DeviceIdentifier.isDbp(properties.getPinpadName())) {
                if (ChipDnaMobileLocalProperties.INSTANCE.isVerbose())
                    xwriter.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinpadName());
                else
                    xwriter.writeString("Datecs-BluePad-50-" + properties.getPinpadName());
        } else if (DeviceIdentifier.isMiura(properties.getPinpadNameValue())){

            PointOfInteraction pinpadInfo = properties.getPoiInformation();
            xwriter.writeString(pinpadInfo.getMake() + "-" + pinpadInfo.getModel() + "-" + pinpadInfo.getFirmwareName());
        } else if (DeviceIdentifier.isChb(properties.getPinpadNameValue())){
            if (properties.getPinpadName().contains("CHB20")){
                xwriter.writeString("BBPOS-Chipper-CHB20-BT");
            }else if (properties.getPinpadName().contains("CHB22")){
                xwriter.writeString("BBPOS-Chipper-CHB22-BT");
            }
        } else {
            xwriter.writeString(properties.getPinpadNameValue());
        }
        xwriter.writeEndElement();
    }

    /**
     * The two final end calls close Request and CardEaseTms from the header. The x-deflate type
     * matches the raw inflate step in TmsResponseParser.
     */
    protected void writeResponseFooter(XMLWriter xwriter) throws IOException {
        xwriter.writeStartElement("Response");
        xwriter.writeAttributeString("type", "application/x-deflate");
        xwriter.writeEndElement();

        xwriter.writeEndElement();
        xwriter.writeEndElement();
    }


    /**
     * The order is fixed because the header opens the elements that the body writes into and the
     * footer closes.
     */
    @Override
    public void writeXml(XMLWriter xwriter) throws TmsUpdateException {
        try{
            writeRequestHeader(xwriter);
            writeBody(xwriter);
            writeResponseFooter(xwriter);
        } catch (IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToWriteRequestXml);
        }
    }
}
