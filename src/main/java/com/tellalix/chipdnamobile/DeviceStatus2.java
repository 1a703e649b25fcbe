/*
 * Holds one process-wide status in a static field. The setter logs each change, and statusName
 * maps the enum to upper-case names for those logs.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

class DeviceStatus2
{
    static Object lock = new Object();
    static ChipDnaMobileStatusEnum status = ChipDnaMobileStatusEnum.Idle;

    static ChipDnaMobileStatusEnum getStatus()
    {
        return status;
    }

    /**
     * The field is assigned before logging, so the logged name is that of the new status.
     */
    synchronized static void setStatus(ChipDnaMobileStatusEnum status)
    {
        DeviceStatus2.status = status;
        Timber.i("Set: %s", statusName());
    }

    static String statusName()
    {
        // Any constant not listed here is reported as UNINITIALIZED.
        switch (status)
        {
            case Idle:
                return "IDLE";
            case UpdatingFromTMS:
                return "UPDATING_FROM_TMS";
            case ConnectingToPinPad:
                return "CONNECTING_TO_PIN_PAD";
            case UpdatingPinPadConfiguration:
                return "UPDATING_PIN_PAD_CONFIGURATION";
            case UpdatingPinPadFirmware:
                return "UPDATING_PIN_PAD_FIRMWARE";
            case ProcessingTransaction:
                return "PROCESSING_TRANSACTION";
            case CheckingPinPadConfiguration:
                return "CHECKING_PIN_PAD_CONFIGURATION";
            case GettingCardDetails:
                return "GETTING_CARD_DETAILS";
            default:
                return "UNINITIALIZED";
        }
    }

}
