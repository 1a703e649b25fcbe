/*
 * The library's thread calls this. The completion may be called from any thread, because Omni
 * queues the answer.
 */
package com.dravemex.omni;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Asked for the cardholder's signature during a sale; the sale goes on once the completion block
 * is called with the signature (an empty one refuses it).
 */
public interface SignatureProviding {
    void signatureRequired(Function1<? super String, Unit> completionBlock);
}
