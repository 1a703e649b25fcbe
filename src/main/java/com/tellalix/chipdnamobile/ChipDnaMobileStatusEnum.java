/*
 * Lists the states the library can report while it works on a task.
 */
package com.tellalix.chipdnamobile;

/** What the library is busy with. */
public enum ChipDnaMobileStatusEnum {
    Idle,
    UpdatingFromTMS,
    ConnectingToPinPad,
    UpdatingPinPadConfiguration,
    UpdatingPinPadFirmware,
    ProcessingTransaction,
    CheckingPinPadConfiguration,
    GettingCardDetails
}
