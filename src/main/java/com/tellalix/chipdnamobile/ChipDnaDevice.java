/*
 * Represents a card reader built on the BBPOS base class. It accepts only addresses that
 * DeviceIdentifier.isChb recognises, and it adds a fixed capability set and a check on firmware
 * responses.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import java.util.ArrayList;

class ChipDnaDevice extends BBPOS
{
    private static BbposCapabilities capabilities = null;

    ChipDnaDevice(String address, Context context) throws PaymentDeviceException
    {
        super(address, context);

        // The base constructor has already run at this point. An unrecognised address fails with
        // NoDeviceSelected before Bluepad50Constants is initialised.
        if (!DeviceIdentifier.isChb(address))
        {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        Bluepad50Constants.initForDevice(address);
    }

    @Override
    protected BbposCapabilities getDeviceCapabilities()
    {
        // Built on the first call and stored in a static field, so every instance shares one
        // object with all four flags set.
        if (capabilities == null)
        {
            capabilities = new BbposCapabilities();
            capabilities.baseCapabilitySupported = true;
            capabilities.extendedCapabilitySupported = true;
            capabilities.accountVerificationSupported = true;
            capabilities.delayOnlineSupported = true;
        }
        return capabilities;
    }

    @Override
    protected Boolean validateFirmware(ResponseData response)
    {
        boolean isValid = true;
        
        // The response is invalid when it or its digest is null or empty, or when the data type,
        // blocks or model prefix tag is absent. For a connected CHB20, a missing linear address
        // tag also makes it invalid.
        if (response == null || response.getDigest() == null || response.getDigest().length == 0 ||
            !response.getTags().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getValue()) ||
            !response.getTags().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.Blocks.getValue()) ||
            !response.getTags().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.ModelPrefix.getValue()) ||
            (DeviceDiagnostics.getModel().equals(BBPOSConsts.BBPOSModel.CHB20.getValue()) && !response.getTags().containsKey(BBPOSConsts.BBPOSFirmwareFileTLV.LinearAddress.getValue())))
        {
            isValid = false;
        }

        return isValid;
    }

    @Override
    void handleProcessCancel(ArrayList<TlvCodec.TlvEntry> data)
    {

    }
}
