package org.apache.cordova.dravemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellalix.GatewayProcess;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's jobs as the app's JavaScript calls them through Cordova, against the gateway,
 * reader and merchant API stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DravemexTest {

    /**
     * The key that initialize accepts in these tests; "pk_wrong" is expected to be refused.
     */
    private static final String KEY = "pk_test_dravemex";
    /**
     * Both the omni.reader.name setting and the name that connectReader and getConnectedReader
     * answer with.
     */
    private static final String READER = "Miura TCP";
    /**
     * Non-empty, because an empty signature voids the sale, as refusedSignatureVoidsTheSale shows.
     */
    private static final String SIGNATURE = "data:image/png;base64,iVBORw0KGgo=";

    private static StandIns standIns;
    private CordovaHarness cordova;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = new StandIns(true);
    }

    @AfterClass
    public static void stopStandIns() {
        // Null when startup threw, so there is nothing to stop.
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Before
    public void setUp() {
        System.setProperty("omni.dev.url", standIns.merchantUrl);
        System.setProperty("omni.live.url", standIns.merchantUrl);
        System.setProperty("omni.reader.name", READER);
        System.setProperty("omni.reader.address", "127.0.0.1");
        System.setProperty("omni.reader.port", Integer.toString(standIns.readerPort));
        // false means nothing is printed.
        cordova = new CordovaHarness(false);
    }

    private CordovaHarness.Answer call(String action, Object... args) throws InterruptedException {
        // A call that never answers gives null, and assertAnswer then fails with a
        // NullPointerException instead of an assertion message.
        return cordova.answer(cordova.exec(action, args), 60000);
    }

    private void assertAnswer(String status, String message, CordovaHarness.Answer answer) {
        // Status and message are compared as one string, so a failure shows both.
        assertEquals(status + " " + message, answer.status + " " + answer.message);
    }

    private void initializeAndConnect() throws InterruptedException {
        assertAnswer("OK", "OK", call("initialize", KEY, "front-desk", false));
        assertAnswer("OK", READER, call("connectReader", READER));
    }

    /** Starts a sale, waits for the signature prompt, signs, and returns the sale's answer. */
    private CordovaHarness.Answer signedSale(double amount, String signature) throws InterruptedException {
        String sale = cordova.exec("takeMobileReaderTransaction", amount);
        // Counts JavaScript from index 0, so it relies on no earlier signature prompt in the same
        // harness.
        assertTrue(cordova.await(() -> cordova.signatureAsked(0), 60000));
        // While it waits for the signature, the sale must still be unanswered.
        assertNull(cordova.answers.get(sale));
        cordova.exec("signature", signature);
        return cordova.answer(sale, 60000);
    }

    @Test
    public void initializeChecksTheApiKey() throws Exception {
        assertAnswer("ERROR", "Invalid API key", call("initialize", "pk_wrong", "front-desk", false));
        assertAnswer("OK", "OK", call("initialize", KEY, "front-desk", false));
    }

    @Test
    public void initializeWithIsProdUsesTheLiveApi() throws Exception {
        // The dev address is set to a free port with nothing listening, so an OK answer shows that
        // the live address was used.
        System.setProperty("omni.dev.url", "http://127.0.0.1:" + GatewayProcess.freePort());
        assertAnswer("OK", "OK", call("initialize", KEY, "front-desk", true));
    }

    @Test
    public void initializeNeedsTheApiAddressSetting() throws Exception {
        System.clearProperty("omni.dev.url");
        assertAnswer("ERROR", "No merchant API address is set for DEV (omni.dev.url)", call("initialize", KEY, "front-desk", false));
    }

    @Test
    public void isInitializedIsFalseOnceAKeyIsRefused() throws Exception {
        call("initialize", KEY, "front-desk", false);
        assertAnswer("OK", "True", call("isInitialized"));
        // A refused key clears the initialized state, even after an earlier success.
        call("initialize", "pk_wrong", "front-desk", false);
        assertAnswer("OK", "False", call("isInitialized"));
    }

    @Test
    public void getAvailableReadersListsTheTcpReader() throws Exception {
        call("initialize", KEY, "front-desk", false);
        assertAnswer("OK", "[\"" + READER + "\"]", call("getAvailableReaders"));
    }

    @Test
    public void connectReaderConnectsAListedReaderOnly() throws Exception {
        initializeAndConnect();
        // A name not in the available list is refused while the listed reader stays connected.
        assertAnswer("ERROR", "The device is no longer available.", call("connectReader", "Miura Elsewhere"));
        call("disconnectReader");
    }

    @Test
    public void getConnectedReaderNamesTheConnectedReader() throws Exception {
        initializeAndConnect();
        assertAnswer("OK", READER, call("getConnectedReader"));
        call("disconnectReader");
        // With no reader connected, the answer is ERROR with an empty message.
        assertAnswer("ERROR", "", call("getConnectedReader"));
    }

    @Test
    public void disconnectReaderDisconnectsOnce() throws Exception {
        initializeAndConnect();
        assertAnswer("OK", "OK", call("disconnectReader"));
        assertAnswer("ERROR", "The reader can't be disconnected: PinPadNotConnected", call("disconnectReader"));
    }

    @Test
    public void saleReportsProgressAndCompletesOnceSigned() throws Exception {
        initializeAndConnect();
        CordovaHarness.Answer sale = signedSale(12.5, SIGNATURE);
        call("disconnectReader");

        assertEquals("OK", sale.status);
        JsonObject transaction = JsonParser.parseString(sale.message).getAsJsonObject();
        assertEquals("sale", transaction.get("type").getAsString());
        assertEquals(12.5, transaction.get("total").getAsDouble(), 0);
        assertFalse(transaction.get("gatewayReference").getAsString().isEmpty());
        // The first JavaScript is a progress update, so progress is reported before the sale
        // completes.
        assertTrue(cordova.javascript.get(0).startsWith("onTransactionUpdate('{\"value\":"));
    }

    @Test
    public void refusedSignatureVoidsTheSale() throws Exception {
        initializeAndConnect();
        CordovaHarness.Answer sale = signedSale(12.5, "");
        call("disconnectReader");
        assertAnswer("ERROR", "The transaction was voided", sale);
    }

    @Test
    public void saleDeclinedByTheGatewayIsAnError() throws Exception {
        initializeAndConnect();
        // The test expects the gateway to decline 10.51. The call's answer must come back without
        // a signature prompt, because the signedSale below checks prompts from index 0.
        CordovaHarness.Answer sale = call("takeMobileReaderTransaction", 10.51);
        CordovaHarness.Answer next = signedSale(12.5, SIGNATURE);
        call("disconnectReader");
        assertEquals("ERROR", sale.status);
        assertTrue(sale.message, sale.message.startsWith("The transaction was declined"));
        assertEquals("the reader takes the next sale", "OK", next.status);
    }

    @Test
    public void saleNeedsAConnectedReader() throws Exception {
        call("initialize", KEY, "front-desk", false);
        // Makes sure no reader is connected; this answer is not checked.
        call("disconnectReader");
        assertAnswer("ERROR", "The transaction can't be started: PinPadNotConnected", call("takeMobileReaderTransaction", 12.5));
    }

    @Test
    public void refundRefundsASaleUpToItsTotal() throws Exception {
        initializeAndConnect();
        CordovaHarness.Answer sale = signedSale(20.0, SIGNATURE);
        call("disconnectReader");

        // The refund takes the sale's answer, its whole JSON text.
        CordovaHarness.Answer refund = call("refundMobileReaderTransaction", sale.message);
        assertEquals(refund.message, "OK", refund.status);
        JsonObject transaction = JsonParser.parseString(refund.message).getAsJsonObject();
        assertEquals("refund", transaction.get("type").getAsString());
        assertEquals(JsonParser.parseString(sale.message).getAsJsonObject().get("id"), transaction.get("saleId"));
        // A second refund of the full total is refused because nothing of the sale is left to
        // refund.
        assertAnswer("ERROR", "The refund is more than what is left of the sale", call("refundMobileReaderTransaction", sale.message));
    }

    @Test
    public void testSendsATransactionUpdate() throws Exception {
        cordova.exec("test");
        assertTrue(cordova.await(() -> !cordova.javascript.isEmpty(), 10000));
        // The whole text is exact, including value "13" and the message "test".
        assertEquals("onTransactionUpdate('{\"value\":\"13\",\"userFriendlyMessage\":\"test\"}');", cordova.javascript.get(0));
    }
}
