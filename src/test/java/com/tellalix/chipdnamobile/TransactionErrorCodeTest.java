/*
 * Checks that TransactionErrorCode.fromCode maps gateway codes 1241 and 5107 to the exact
 * AmountInvalid and Empty constants.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TransactionErrorCodeTest {

    @Test
    public void numericCodeMapsToTheTransactionErrorOfTheGatewayErrorsName() {
        assertSame(TransactionErrorCode.AmountInvalid, TransactionErrorCode.fromCode(1241));
        assertSame(TransactionErrorCode.Empty, TransactionErrorCode.fromCode(5107));
    }
}
