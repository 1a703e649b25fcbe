/*
 * Called on the card-reader library's thread, once for each progress update that has a value.
 */
package com.dravemex.omni;

import com.dravemex.omni.data.TransactionUpdate;

/** Receives the progress of a transaction on the reader. */
public interface TransactionUpdateListener {
    void onTransactionUpdate(TransactionUpdate transactionUpdate);
}
