package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardDataUtilsTest {

    private static long[] confirmed(long amount, long gratuity, long approved) {
        CardDataUtils.PartialApprovalAmounts amounts = CardDataUtils.adjustPartialAmounts(
                new CardDataUtils.PartialApprovalAmounts(amount, gratuity, approved));
        return new long[]{amounts.getFloor(), amounts.getRemaining()};
    }

    @Test
    public void partialApprovalCutsTheGratuityFirstAndThenTheAmount() {
        // 10.00 + 2.00 asked: 11.00 approved keeps the amount and cuts the gratuity to 1.00,
        // 8.00 approved drops the gratuity and confirms 8.00, 12.00 approved leaves both.
        assertEquals(1000, confirmed(1000, 200, 1100)[0]);
        assertEquals(100, confirmed(1000, 200, 1100)[1]);
        assertEquals(800, confirmed(1000, 200, 800)[0]);
        assertEquals(0, confirmed(1000, 200, 800)[1]);
        assertEquals(200, confirmed(1000, 200, 1200)[1]);
    }
}
