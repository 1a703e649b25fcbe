/*
 * Runs ChipDnaMobile end to end against a gateway and a TCP reader, both started by StandIns once
 * for the class and stopped after it. initialise sets the properties a transaction needs and adds
 * a listener that queues every callback, and next waits for a given callback type. Each test first
 * disposes the singleton, so initialisation never carries over. The sale test follows the
 * signature check and then the result callback; the others cover the errors returned without a
 * reader or without linked refunds, and that dispatchCallback does not block on a slow listener.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.tellalix.GatewayProcess;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.dravemex.StandIns;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ChipDnaMobile against the reader and gateway stand-ins: a sale with a signature on the TCP
 * reader, its linked refund, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipDnaMobileTest {

    /**
     * Used as the name set in the properties, the name expected in the available list and the name
     * passed to connectAndConfigure.
     */
    private static final String READER = "Miura TCP";
    /**
     * One merchant account with a Visa scheme and USD currency, matching the Currency property set
     * in initialise.
     */
    private static final String ACCOUNTS = "<MerchantAccounts><MerchantAccount><Merchant>Test</Merchant>"
            + "<CardScheme id=\"1\" type=\"1\">Visa</CardScheme>"
            + "<Currency numeric-code=\"840\" char-code=\"USD\" exponent=\"2\" symbol=\"$\"/></MerchantAccount></MerchantAccounts>";

    /**
     * A minimal EMV configuration group with one contact application.
     */
    private static final String CONFIGURATION = "<ConfigGroup version=\"1\">"
            + "<Config type=\"EMV\" interface=\"contact\" state=\"enabled\"><Terminal><Tag id=\"9F33\">E0F8C8</Tag></Terminal>"
            + "<Application aid=\"A0000000031010\" name=\"Visa\"><Tag id=\"9F33\">E0F8C8</Tag></Application>"
            + "</Config></ConfigGroup>";

    /**
     * Shared by the whole class; stopStandIns skips stop if construction failed.
     */
    private static StandIns standIns;
    /**
     * Each entry holds the callback type and its parameters, as the listener received them.
     */
    private final BlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = new StandIns(false);
    }

    @AfterClass
    public static void stopStandIns() {
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Before
    public void setUp() {
        // Disposing before each test means notInitialised finds no instance, even if an earlier
        // test left one behind.
        ChipDnaMobile.dispose();
    }

    private static Parameters parameters(String... keysAndValues) {
        Parameters parameters = new Parameters();
        // Arguments alternate between key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    private static void assertOk(Parameters result) {
        // The display string is the assertion message, so a failure shows every returned
        // parameter.
        assertEquals(result.toDisplayString(), "True", result.getValue(ParameterKeys.Result));
    }

    /**
     * readerPort decides whether a reader answers: the StandIns reader port, or a free port where
     * nothing listens.
     */
    private ChipDnaMobile initialise(String linkedRefunds, int readerPort) {
        assertOk(ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), parameters(ParameterKeys.Password, "secret")));
        ChipDnaMobile chipDnaMobile = ChipDnaMobile.getInstance();
        assertOk(chipDnaMobile.setProperties(parameters(
                ParameterKeys.TerminalId, "99912345",
                ParameterKeys.TransactionKey, "DemoKey7Q2xW",
                ChipDnaMobile.ServerUrl, standIns.gatewayUrl,
                ParameterKeys.Environment, "TEST",
                ChipDnaMobile.MerchantAccounts, ACCOUNTS,
                ChipDnaMobile.TerminalConfiguration, CONFIGURATION,
                ParameterKeys.Currency, "USD",
                ParameterKeys.LinkedRefundsSupported, linkedRefunds,
                ParameterKeys.OperatorPinRequired, "False",
                ParameterKeys.PinPadName, READER,
                ParameterKeys.PinPadIpAddress, "127.0.0.1",
                ParameterKeys.PinPadPort, Integer.toString(readerPort))));
        // Registered last, so callbacks raised during initialisation are not queued.
        chipDnaMobile.addListener((type, parameters) -> callbacks.add(new Object[]{type, parameters}));
        return chipDnaMobile;
    }

    private Parameters sale(ChipDnaMobile chipDnaMobile, String amount) {
        // System.nanoTime makes each user reference unique within a run.
        return chipDnaMobile.startTransaction(parameters(ParameterKeys.Amount, amount,
                ParameterKeys.UserReference, "T-" + System.nanoTime(),
                ParameterKeys.TransactionType, "SALE",
                ParameterKeys.AutoConfirm, "True"));
    }

    /** The parameters of the next callback of that type; the others before it are passed over. */
    private Parameters next(String type) throws InterruptedException {
        // Waits up to 60 seconds for each callback; callbacks of other types are removed from the
        // queue, so later calls to next cannot see them.
        while (true) {
            Object[] callback = callbacks.poll(60, TimeUnit.SECONDS);
            if (callback == null) {
                fail("no " + type + " callback");
            }
            if (type.equals(callback[0])) {
                return (Parameters) callback[1];
            }
        }
    }

    @Test
    public void saleWithSignatureOnTheTcpReaderThenLinkedRefund() throws Exception {
        ChipDnaMobile chipDnaMobile = initialise("True", standIns.readerPort);

        Parameters pinPads = chipDnaMobile.getAvailablePinPads(new Parameters());
        // Available readers come back serialized and grouped by connection type; the TCP group
        // must hold exactly this reader.
        assertEquals(Arrays.asList(READER), ChipDnaMobileSerializer.deserializeAvailablePinPads(
                pinPads.getValue(ParameterKeys.AvailablePinPads)).get("TCPIP_CONNECTION_TYPE"));
        assertOk(chipDnaMobile.connectAndConfigure(parameters(ParameterKeys.PinPadName, READER)));

        assertOk(sale(chipDnaMobile, "1250"));
        // The signature callback must ask for a response, and it is answered with True before the
        // result is awaited.
        assertEquals("True", next("SignatureVerification").getValue(ParameterKeys.ResponseRequired));
        assertOk(chipDnaMobile.signatureVerification(parameters(ParameterKeys.Result, "True")));
        Parameters result = next("TransactionResult");
        assertEquals(result.toDisplayString(), "APPROVED", result.getValue(ParameterKeys.TransactionResult));
        // This reference links the refund to the sale.
        String saleReference = result.getValue(ParameterKeys.CardEaseReference);
        assertNotNull(saleReference);

        Parameters refund = chipDnaMobile.linkedRefundTransaction(parameters(ParameterKeys.SaleReference, saleReference,
                ParameterKeys.Amount, "1250", ParameterKeys.UserReference, "R-" + System.nanoTime()));
        assertEquals(refund.toDisplayString(), "APPROVED", refund.getValue(ParameterKeys.TransactionResult));
        // A different reference shows the refund was recorded as a transaction of its own.
        assertNotEquals(saleReference, refund.getValue(ParameterKeys.CardEaseReference));

        assertOk(chipDnaMobile.disconnect());
    }

    @Test
    public void notInitialised() {
        assertFalse(ChipDnaMobile.isInitialized());
        try {
            ChipDnaMobile.getInstance();
            fail();
        } catch (ChipDnaMobileInitialisationException e) {
            assertEquals("ChipDnaMobile hasn't been initialised", e.getMessage());
        }
    }

    @Test
    public void noReader() throws Exception {
        // Nothing listens on a free port, so the sale fails at once with PinPadNotConnected and
        // connecting returns False.
        ChipDnaMobile chipDnaMobile = initialise("True", GatewayProcess.freePort());
        assertEquals("PinPadNotConnected", sale(chipDnaMobile, "1250").getValue(ParameterKeys.Errors));
        assertEquals("False", chipDnaMobile.connectAndConfigure(parameters(ParameterKeys.PinPadName, READER)).getValue(ParameterKeys.Result));
    }

    @Test
    public void linkedRefundNeedsTheSetting() {
        ChipDnaMobile chipDnaMobile = initialise("False", standIns.readerPort);
        // With linked refunds switched off, even a meaningless sale reference yields only
        // LinkedRefundNotSupported.
        Parameters refund = chipDnaMobile.linkedRefundTransaction(parameters(ParameterKeys.SaleReference, "anything",
                ParameterKeys.Amount, "100"));
        assertEquals("LinkedRefundNotSupported", refund.getValue(ParameterKeys.Errors));
    }

    @Test
    public void dispatchCallbackDoesNotWaitForTheListeners() throws Exception {
        ChipDnaMobile chipDnaMobile = initialise("True", standIns.readerPort);
        CountDownLatch release = new CountDownLatch(1);
        // This listener blocks until release, so if dispatchCallback waited for listeners the two
        // dispatches below would hang.
        chipDnaMobile.addListener((type, parameters) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        chipDnaMobile.dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ProcessUpdate, new Parameters()));
        chipDnaMobile.dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ProcessUpdate, new Parameters()));
        // The blocking listener is released only after both dispatches have returned.
        release.countDown();
        // next: the disconnect report of the previous test's reader can still come in between.
        next("ProcessUpdate");
        next("ProcessUpdate");
    }
}
