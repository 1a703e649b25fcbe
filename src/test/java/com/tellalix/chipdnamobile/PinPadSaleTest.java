/*
 * Runs swiped sales through a TestReader against a gateway started once for the class. startSale
 * starts the transaction and requests online authorisation; the test then completes it with a
 * confirmation and, if approved, registers it. registerTransaction raises the TransactionResult
 * event that the listener in setUp puts on the results queue.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.tellalix.GatewayProcess;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A swiped sale through PinPad's online authorisation, completion and registration against the
 * gateway stand-in, as a device class drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadSaleTest {

    private static String gatewayUrl;
    private final BlockingQueue<Parameters> results = new LinkedBlockingQueue<>();
    private Context context;
    private ChipDnaMobileProperties properties;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Started once and shared by every test, so each test's settings point at the same gateway
        // URL.
        gatewayUrl = GatewayProcess.url();
    }

    @Before
    public void setUp() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        Parameters init = new Parameters();
        init.add(ParameterKeys.Password, "test-password");
        ChipDnaMobile.initialize(context, init);
        ChipDnaMobile.getInstance().addListener((type, parameters) -> {
            if ("TransactionResult".equals(type)) {
                results.add(parameters);
            }
        });
        properties = ChipDnaMobileProperties.getInstance();
        properties.setCardEaseTerminalId("12345678");
        properties.setServerUrl(gatewayUrl);
        properties.setOperatorPinRequiredForVerification("N");
    }

    @After
    public void tearDown() {
        ChipDnaMobile.dispose();
    }

    /**
     * After requestOnlineAuthorisation, the reader's authResponse holds the gateway's answer that
     * each test checks first.
     */
    private TestReader startSale(String amount, String reference) throws Throwable {
        TestReader reader = new TestReader(context, properties);
        Parameters sale = new Parameters();
        sale.add(ParameterKeys.Amount, amount);
        sale.add(ParameterKeys.UserReference, reference);
        sale.add(ParameterKeys.TransactionType, "SALE");
        sale.add(ParameterKeys.AutoConfirm, "True");
        reader.startTransaction(sale, properties);
        reader.requestOnlineAuthorisation();
        return reader;
    }

    /**
     * A confirmation-type completion, sent by both tests after authorisation.
     */
    private static CompletionDetails confirmation() {
        CompletionDetails completion = new CompletionDetails();
        completion.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Conf);
        return completion;
    }

    @Test
    public void approvedSaleIsConfirmedRegisteredAndReportedWithItsCardEaseReference() throws Throwable {
        TestReader reader = startSale("1000", "SALE-1");
        assertEquals(OnlineResult.Approved, reader.authResponse.getOnlineResult());

        // Confirming an approved sale must commit it.
        assertEquals(OnlineResult.Approved, reader.completeTransaction(confirmation()).getOnlineResult());
        assertEquals(TransactionStateEnum.Committed, reader.transactionState);

        // The details and response are built by hand from the reader's amount, auth code and
        // transaction ID, as a device class would pass them to registerTransaction.
        TransactionDetails details = new TransactionDetails(reader.amount, 0, null, null, null, null, null, null,
                null, TransactionResultEnum.Approved, reader.transactionState, null, TransactionTypeEnum.SALE, reader.amount);
        TransactionResponse response = new TransactionResponse(TransactionResultEnum.Approved, reader.transactionState,
                reader.getAuthCode(), TransactionTypeEnum.SALE, reader.getTransactionId(), null, null, reader.amount,
                null, null, null, null, null, null, null, null);
        // Read before registering, so the reported result can be compared with the reference the
        // reader held.
        String cardEaseReference = reader.getCardEaseReference();
        assertNotNull(cardEaseReference);
        reader.registerTransaction(response, details, reader.errors);

        // Waits up to 10 seconds for the event that registerTransaction raises.
        Parameters result = results.poll(10, TimeUnit.SECONDS);
        assertEquals("APPROVED", result.getValue(ParameterKeys.TransactionResult));
        assertEquals("COMMITTED", result.getValue(ParameterKeys.TransactionState));
        assertEquals("1000", result.getValue(ParameterKeys.Amount));
        assertNotNull(result.getValue(ParameterKeys.AuthCode));
        // What a later linked refund needs.
        assertEquals(cardEaseReference, result.getValue(ParameterKeys.CardEaseReference));
    }

    @Test
    public void declinedSaleIsNotConfirmed() throws Throwable {
        // The stand-in declines amounts ending in 51.
        TestReader reader = startSale("1051", "SALE-2");
        // 1051 ends in 51, so the gateway declines it.
        assertEquals(OnlineResult.Declined, reader.authResponse.getOnlineResult());

        // Confirming a declined sale gives an Empty result and leaves the sale UnCommitted.
        assertEquals(OnlineResult.Empty, reader.completeTransaction(confirmation()).getOnlineResult());
        assertEquals(TransactionStateEnum.UnCommitted, reader.transactionState);
    }
}
