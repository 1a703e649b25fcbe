package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * Callbacks for SOAP transaction queries. Check err together with the result in each callback.
 */
public interface ISOAPListener
{
    /**
     * Called whenever an array of {@link SOAPTransaction} objects has been retrieved.
     * @param soapTransactions A <code>List</code> of <code>SOAPTransaction</code> objects.
     * @param err A {@link ChipDnaMobileErrorCode} that may be appropriate to the query operation that has been
     *            completed.
     */
    public void retrievedTransactions(List<SOAPTransaction> soapTransactions, ChipDnaMobileErrorCode err);

    /**
     * Called whenever an array of {@link SOAPTransactionStatistics} objects has been retrieved.
     * @param soapStatistics A <code>List</code> of <code>SOAPTransactionStatistics</code> objects.
     * @param err A {@link ChipDnaMobileErrorCode} that may be appropriate to the query operation that has been
     *            completed.
     */
    public void retrievedTransactionStatistics(List<SOAPTransactionStatistics> soapStatistics, ChipDnaMobileErrorCode err);

    /**
     * Called whenever a {@link SOAPExtendedTransaction} has been retrieved.
     * @param soapTransaction The retrieved <code>SOAPExtendedTransaction</code> object.
     * @param err An {@link ChipDnaMobileErrorCode} that may be appropriate to the query operation that has been
     *            completed.
     */
    public void retrievedTransaction(SOAPExtendedTransaction soapTransaction, ChipDnaMobileErrorCode err);
}
