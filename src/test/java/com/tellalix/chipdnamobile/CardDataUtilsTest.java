/*
 * Checks how CardDataUtils.applyPartialApproval divides a total that the host approved for less
 * than requested between gratuity and amount, using details that ask for 1000 plus 200 gratuity.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardDataUtilsTest {

    private static TransactionRegisterEntry partiallyApproved(String approved) {
        // 10.00 asked with 2.00 gratuity; the original amount of the details is what the host approved.
        TransactionDetails details = new TransactionDetails("1000", 200, null, null, null, null, null, null, null,
                TransactionResultEnum.PartialApproval, TransactionStateEnum.Committed, null, TransactionTypeEnum.SALE, approved);
        TransactionRegisterEntry entry = new TransactionRegisterEntry();
        entry.setResult(TransactionRegisterEntry.TransactionResult.PartialApproval);
        entry.setDetails(details);
        return CardDataUtils.applyPartialApproval(entry);
    }

    @Test
    public void partialApprovalCutsTheGratuityFirstAndThenTheAmount() {
        // 1100 approved out of 1200: the 100 shortfall comes off the gratuity, leaving an amount
        // of 1000 and a gratuity of 100.
        TransactionRegisterEntry gratuityCut = partiallyApproved("1100");
        assertEquals("1000", gratuityCut.getAmount());
        assertEquals("100", gratuityCut.getGratuity());
        assertEquals(100, gratuityCut.getDetails().getAmountMinorUnits());

        // 800 approved: the gratuity is gone entirely and the amount itself drops to 800, in both
        // the entry and its details.
        TransactionRegisterEntry amountCut = partiallyApproved("800");
        assertEquals("800", amountCut.getAmount());
        assertEquals("800", amountCut.getDetails().getAmount());
        assertEquals("0", amountCut.getGratuity());
    }
}
