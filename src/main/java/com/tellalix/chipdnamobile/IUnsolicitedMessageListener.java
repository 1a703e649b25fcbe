/*
 * One-method callback that takes each unsolicited reader message as a TransportResult.
 */
package com.tellalix.chipdnamobile;

/**
 * Receives the messages a reader sends on its own (not as the answer to a request).
 */
interface IUnsolicitedMessageListener {
    void onUnsolicitedMessage(TransportResult message);
}
