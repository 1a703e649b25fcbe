/*
 * Adds no behaviour of its own: every field and layout rule comes from ReceiptBuilder, applied to
 * the given transaction details.
 */
package com.tellalix.chipdnamobile;

/**
 * The standard receipt layout (the "cem.receipt" fields as ReceiptBuilder lays them out), used
 * where no acquirer layout applies and for the receipt sent with a signature request.
 */
class CemReceipt extends ReceiptBuilder {
    private static final long serialVersionUID = -7011290413394825106L;

    CemReceipt(TransactionDetails details) {
        super(details);
    }
}
