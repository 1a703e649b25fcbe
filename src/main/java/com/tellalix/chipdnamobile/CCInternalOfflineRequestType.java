/*
 * Names the kinds of request that the offline store can hold.
 */
package com.tellalix.chipdnamobile;

/** Type of a request held in the offline store. */
public enum CCInternalOfflineRequestType {
    Sale,
    SaleConf,
    SaleVoid,
    Refund,
    RefundConf,
    RefundVoid,
    RecoveryVoid
}
