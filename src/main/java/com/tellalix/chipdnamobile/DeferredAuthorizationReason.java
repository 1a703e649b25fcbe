/*
 * Four reasons, with None first, so its ordinal is 0.
 */
package com.tellalix.chipdnamobile;

/** Why a transaction was left for deferred authorisation. */
public enum DeferredAuthorizationReason {
    None,
    ConnectionFailed,
    CommunicationFailed,
    ProcessingFailed
}
