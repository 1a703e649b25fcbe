/*
 * Drives CardEaseXmlProcessor against the HTTPS gateway that GatewayProcess starts, after setting
 * up PropertyStore and ChipDnaMobileProperties with the server URL and a terminal ID. One test
 * sells, confirms and refunds until the gateway refuses the remainder. The other shows that a card
 * restricted to ATMs is declined without a sale request being sent.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tellalix.GatewayProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The gateway requests of jobs 7-9 (sale, its confirmation, a linked refund) against the gateway
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEaseXmlProcessorTest {

    /**
     * PropertyStore must be initialised before ChipDnaMobileProperties, which is then read as a
     * singleton and given the URL and terminal ID.
     */
    private static CardEaseXmlProcessor processor(String gatewayUrl) throws Throwable {
        PropertyStore.initialise("password", RuntimeEnvironment.getApplication());
        ChipDnaMobileProperties.initialise();
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        properties.setServerUrl(gatewayUrl);
        properties.setCardEaseTerminalId("12345678");
        return new CardEaseXmlProcessor(properties);
    }

    @Test
    public void saleIsConfirmedAndRefundedUpToItsAmount() throws Throwable {
        CardEaseXmlProcessor processor = processor(GatewayProcess.url());

        // A SALE of 1000 with nearly every optional field left null.
        AuthResponse sale = processor.processTransaction(new RequestPayload(TransactionTypeEnum.SALE, "1000",
                ChipDnaMobileAmountTypeEnum.Actual, null, "SALE-1", null, null, null, null, null, null, null, null,
                false, null, false, null, null));
        assertEquals(OnlineResult.Approved, sale.getOnlineResult());
        assertNotNull(sale.getAuthCode());

        // The confirmation takes the sale's response object itself rather than only its reference.
        RequestResponse confirmation = processor.confirmTransaction(sale, null, null, null, false, TransactionTypeEnum.SALE);
        assertEquals(OnlineResult.Approved, confirmation.getOnlineResult());

        // The refund is linked through the sale's CardEase reference; 600 of 1000 leaves 400
        // refundable.
        AuthResponse refund = processor.refundTransaction(sale.getCardEaseReference(), "600", "REFUND-1", null);
        assertEquals(OnlineResult.Approved, refund.getOnlineResult());

        // Only 400 is left to refund.
        AuthResponse tooMuch = processor.refundTransaction(sale.getCardEaseReference(), "600", "REFUND-2", null);
        assertEquals(OnlineResult.Declined, tooMuch.getOnlineResult());
        assertTrue(tooMuch.getErrorCodes().contains(TransactionErrorCode.AmountTooLarge));
    }

    @Test
    public void atmOnlyCardIsDeclinedWithoutASaleRequest() throws Throwable {
        // Service code 203: its last digit 3 restricts the card to ATMs.
        AuthResponse sale = processor("https://127.0.0.1:" + GatewayProcess.freePort() + "/").processTransaction(new RequestPayload(TransactionTypeEnum.SALE,
                "1000", ChipDnaMobileAmountTypeEnum.Actual, null, "SALE-2", null, "4761739001010119=22122031758928889",
                null, null, null, null, null, null, false, null, false, null, null));
        assertEquals(OnlineResult.Declined, sale.getOnlineResult());
        // The error list names the ATM restriction, not a connection failure.
        assertTrue(sale.getErrorCodes().contains(TransactionErrorCode.AtmCashOnlyCard));
    }
}
