/*
 * Lists the modes for choosing a common debit application.
 */
package com.tellalix.chipdnamobile;

/** How common debit applications are chosen. */
public enum ChipDnaMobileCommonDebitMode {
    ApplicationSelection,
    CommonAid,
    GlobalAid
}
