/*
 * Three small jobs for the SOAP history code. toErrorCode maps a code string from the service to
 * an error constant. The notify methods deliver a result or an error to the listener method that
 * matches the request type. validateDateRange checks the dates a caller supplies. Nothing here
 * keeps state: every method is static, and each notify call is skipped when the listener is null.
 */
package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * Listener notifications and checks shared by the SOAP history classes.
 */
class SoapUtils {

    /**
     * The codes the SOAP service reports by name; any other code is a general SOAPError.
     */
    private static final ChipDnaMobileErrorCode[] SERVICE_CODES = {
            ChipDnaMobileErrorCode.InvalidTimeZoneOffset, ChipDnaMobileErrorCode.LogOnDenied,
            ChipDnaMobileErrorCode.LogOnManuallyDisabled, ChipDnaMobileErrorCode.LogOnAutomaticallyDisabled,
            ChipDnaMobileErrorCode.LogOnLocked, ChipDnaMobileErrorCode.InvalidLoginPlatform,
            ChipDnaMobileErrorCode.DataNotAvailable};

    /**
     * Compares the code with each listed constant's error string, ignoring case, and the first
     * match wins. A null or unknown code matches none and gives SOAPError.
     */
    static ChipDnaMobileErrorCode toErrorCode(String code) {
        for (ChipDnaMobileErrorCode errorCode : SERVICE_CODES) {
            if (errorCode.getErrorString().equalsIgnoreCase(code)) {
                return errorCode;
            }
        }
        return ChipDnaMobileErrorCode.SOAPError;
    }

    /**
     * Reports the error through the listener method of the request's type, with no result.
     */
    static void notifyError(ISOAPListener listener, SOAPService.SOAPReturnType returnType, ChipDnaMobileErrorCode errorCode) {
        // Return types other than these three fall through with no listener call, so their errors
        // are not reported here. A null returnType throws NullPointerException from the switch.
        switch (returnType) {
            case TransactionStatistics:
                notifyTransactionStatistics(listener, null, errorCode);
                break;
            case Transactions:
                notifyTransactions(listener, null, errorCode);
                break;
            case ExtendedTransaction:
                notifyExtendedTransaction(listener, null, errorCode);
                break;
        }
    }

    static void notifyTransactions(ISOAPListener listener, List<SOAPTransaction> transactions, ChipDnaMobileErrorCode errorCode) {
        // A null listener makes the call a no-op, so the results of a request with no listener are
        // dropped.
        if (listener != null) {
            listener.retrievedTransactions(transactions, errorCode);
        }
    }

    static void notifyTransactionStatistics(ISOAPListener listener, List<SOAPTransactionStatistics> statistics, ChipDnaMobileErrorCode errorCode) {
        if (listener != null) {
            listener.retrievedTransactionStatistics(statistics, errorCode);
        }
    }

    static void notifyExtendedTransaction(ISOAPListener listener, SOAPExtendedTransaction transaction, ChipDnaMobileErrorCode errorCode) {
        if (listener != null) {
            listener.retrievedTransaction(transaction, errorCode);
        }
    }

    /**
     * Both dates in the "dd/MM/yyyy HH:mm:ss" format, the start not after the end; throws
     * IllegalArgumentException otherwise.
     */
    static void validateDateRange(String startDate, String endDate) {
        // Null is checked before parsing so that the caller gets this message rather than a
        // failure inside parseDateTime.
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("startDate and endDate should not be null");
        }
        // after is strict, so an equal start and end pass, giving a zero-length range.
        if (DateUtils2.parseDateTime(startDate).after(DateUtils2.parseDateTime(endDate))) {
            throw new IllegalArgumentException("startDate should not be after endDate");
        }
    }
}
