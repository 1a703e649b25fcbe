/*
 * Drives one Miura reader end to end against a reader run as a child process on a free port. It
 * connects, reads the reader's information, starts a chip sale, follows its progress updates up to
 * online authorisation, then disconnects mid-sale. A listener registered in setUp copies
 * ProcessUpdate values and TransactionResult parameters into two thread-safe queues, which the
 * test thread drains with timeouts. The static connect helper is also called by the framing test
 * against its own socket.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellalix.GatewayProcess;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.dravemex.StandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Miura reader over TCP against the reader stand-in (stubs/servers/ReaderStandIn.java), run as a
 * child process: connect, reader information, a chip sale up to its online authorisation, and
 * disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuraPinPadTest {

    static final String MERCHANT_ACCOUNTS = "<MerchantAccounts><MerchantAccount><Merchant>Test Store</Merchant>"
            + "<CardScheme id=\"1\" type=\"1\">Visa</CardScheme>"
            + "<Currency numeric-code=\"840\" char-code=\"USD\" exponent=\"2\" symbol=\"$\"/></MerchantAccount></MerchantAccounts>";
    static final String TERMINAL_CONFIGURATION = "<ConfigGroup version=\"1\">"
            + "<Config type=\"EMV\" interface=\"contact\" state=\"enabled\">"
            + "<Application aid=\"A000000003\" name=\"Visa\"><Tag id=\"9F33\" name=\"TerminalCapabilities\">E0F8C8</Tag></Application>"
            + "</Config></ConfigGroup>";

    private final BlockingQueue<String> updates = new LinkedBlockingQueue<>();
    private final BlockingQueue<Parameters> results = new LinkedBlockingQueue<>();
    private Process reader;
    private Context context;
    private ChipDnaMobileProperties properties;

    @Before
    public void setUp() throws Throwable {
        // The same port goes to the reader process here and to the pin pad connection settings
        // further down, which is what joins the two.
        int port = GatewayProcess.freePort();
        reader = StandIns.start("ReaderStandIn.java", Integer.toString(port));

        context = RuntimeEnvironment.getApplication();
        Parameters init = new Parameters();
        init.add(ParameterKeys.Password, "test-password");
        ChipDnaMobile.initialize(context, init);
        // Updates and results go to separate queues so awaitUpdate can discard updates without
        // ever consuming a result. Other event types are ignored.
        ChipDnaMobile.getInstance().addListener((type, parameters) -> {
            if ("ProcessUpdate".equals(type)) {
                updates.add(parameters.getValue(ParameterKeys.TransactionUpdate));
            } else if ("TransactionResult".equals(type)) {
                results.add(parameters);
            }
        });

        properties = ChipDnaMobileProperties.getInstance();
        properties.setMerchantAccounts(MERCHANT_ACCOUNTS);
        properties.setCurrency(new Currency(null, null, "USD", 0));
        properties.setTerminalConfigurationString(TERMINAL_CONFIGURATION);
        properties.setOperatorPinRequiredForVerification("N");
        properties.setPinPadConnection("Miura 101", "TCPIP_CONNECTION_TYPE", "127.0.0.1", Integer.toString(port));
    }

    @After
    public void tearDown() {
        ChipDnaMobile.dispose();
        reader.destroy();
    }

    @Test
    public void connectsReadsInfoRunsSaleToOnlineAuthorisationAndDisconnects() throws Throwable {
        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        connect(pinPad);
        assertTrue(pinPad.isConnected());

        DeviceStatusHolder info = pinPad.requestPinPadInfo(properties);
        assertTrue(info.getMessage(), info.isActive());
        // These values come from whatever the reader process reports, read back from the pin pad's
        // device status after requestPinPadInfo.
        assertEquals("1-45", pinPad.getDeviceStatus().getFirmwareVersion());
        assertEquals("M021", pinPad.getDeviceStatus().getModel());

        Parameters sale = new Parameters();
        sale.add(ParameterKeys.Amount, "1000");
        sale.add(ParameterKeys.UserReference, "miura-1");
        sale.add(ParameterKeys.TransactionType, "SALE");
        sale.add(ParameterKeys.AutoConfirm, "True");
        pinPad.startTransaction(sale, properties);

        // The updates must arrive in this order. awaitUpdate discards every update it passes over,
        // so one that came before an earlier match is lost and its wait fails.
        awaitUpdate("SmartcardInserted");
        awaitUpdate("AmountConfirmationCompleted");
        awaitUpdate("OnlineAuthorisation");

        // Closing while the sale waits at online authorisation must leave the status Disconnected
        // and still lead to a TransactionResult within 20 seconds.
        pinPad.closeConnection();
        assertTrue(!pinPad.isConnected());
        assertEquals(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected, pinPad.getDeviceStatus().getStatus());
        // The sale cut off by the disconnect still ends with a result.
        assertNotNull(results.poll(20, TimeUnit.SECONDS));
    }

    /**
     * Takes updates one at a time, each with its own 20 second limit, dropping those that do not
     * match until the expected one arrives. A null poll fails with the missing update's name.
     */
    private void awaitUpdate(String expected) throws InterruptedException {
        String update;
        do {
            update = updates.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + expected + " update", update);
        } while (!expected.equals(update));
    }

    /**
     * PinPad.waitForConnection waits for a status report that some readers (Bluepad50) never send,
     * so it runs on its own thread and is woken once the status is known.
     */
    static void connect(PinPad pinPad) throws Throwable {
        // A one-element array lets the lambda hand its exception back, because a lambda cannot
        // assign a local variable.
        Throwable[] failure = new Throwable[1];
        Thread waiter = new Thread(() -> {
            try {
                pinPad.waitForConnection();
            } catch (PaymentDeviceException e) {
                failure[0] = e;
            }
        });
        waiter.start();
        long deadline = System.currentTimeMillis() + 20000;
        // Checks every 100 ms for up to 20 seconds. Once the status leaves Disconnected, the
        // waiter is interrupted so it stops waiting. If the deadline passes first, the loop just
        // ends with no error.
        while (waiter.isAlive() && System.currentTimeMillis() < deadline) {
            waiter.join(100);
            if (pinPad.getDeviceStatus().getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                waiter.interrupt();
            }
        }
        // Gives the interrupted waiter up to a second to finish and record any failure before it
        // is read.
        waiter.join(1000);
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
