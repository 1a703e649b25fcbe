package com.tellalix.chipdnamobile;

/**
 * Callback type which receives the outcome of an operation.
 */
interface ResultCallback {
    /**
     * Called when the operation has completed.
     */
    void onResult(boolean success, AbstractChipDnaMobileErrorCode errorCode);
}
