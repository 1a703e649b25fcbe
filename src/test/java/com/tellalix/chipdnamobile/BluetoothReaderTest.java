/*
 * Runs PinPad.createPinPad under Robolectric with a bonded shadow Bluetooth device. It checks that
 * the device name selects the reader class, that connecting opens an RFCOMM socket, and that a
 * reader which is not bonded fails with ConnectionFailed. setUp initialises ChipDnaMobile and
 * queues every callback type, and tearDown disposes it, so each test starts fresh. Helpers poll
 * until the transport opens and reach private socket fields by reflection. In the ChipDnaDevice
 * test a second thread answers the handshakes on the shadow socket's pipes while the test thread
 * connects.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Bluetooth readers: PinPad.createPinPad builds the device class DeviceIdentifier names, which
 * opens an RFCOMM socket to the bonded reader (Robolectric's Bluetooth) when it connects.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {

    private Application context;
    private ChipDnaMobileProperties properties;
    private BluetoothAdapter adapter;
    /**
     * Filled by the listener and polled with a timeout by the test.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        // Grants the runtime permissions that Bluetooth connect and scan calls require.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Parameters init = new Parameters();
        init.add(ParameterKeys.Password, "test-password");
        // initialize must run before getInstance and before the properties singleton is read.
        ChipDnaMobile.initialize(context, init);
        properties = ChipDnaMobileProperties.getInstance();
        ChipDnaMobile.getInstance().addListener((type, parameters) -> callbacks.add(type));

        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        ChipDnaMobile.dispose();
    }

    private void bond(String name) {
        // Every test uses one MAC address; replacing the bonded set makes this the only device the
        // reader can find, so its name alone decides the match.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /**
     * The declaring class has to be given because getDeclaredField does not search superclasses.
     */
    private static Object field(Object owner, Class<?> declaringClass, String name) throws Exception {
        Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /* The RFCOMM socket the reader's BluetoothTransport opened, once it is connected. */
    private static ShadowBluetoothSocket socketOf(BluetoothTransport transport) throws Exception {
        // Polls every 25 ms for up to 200 tries, about five seconds, because the socket may open
        // after the call that started the connection has returned.
        for (int i = 0; i < 200 && !transport.isOpen(); i++) {
            Thread.sleep(25);
        }
        assertTrue("Bluetooth socket not opened", transport.isOpen());
        return shadowOf((BluetoothSocket) field(transport, BluetoothTransport.class, "socket"));
    }

    /**
     * Keeps reading until count bytes have arrived, since a single read may return fewer than were
     * asked for.
     */
    private static byte[] readBytes(InputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        for (int read = 0; read < count; ) {
            read += in.read(bytes, read, count - read);
        }
        return bytes;
    }

    @Test
    public void chipDnaReaderIsBuiltAndHandshakesOverRfcomm() throws Throwable {
        // With this name bonded, createPinPad must return a ChipDnaDevice.
        bond("CHB20-0001");
        properties.setPinPadConnection("CHB20-0001", "BLUETOOTH_CONNECTION_TYPE", null, null);

        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        assertTrue(pinPad instanceof ChipDnaDevice);

        // The reader: answers the Bluetooth and session handshakes with 10-byte 0x66 replies. Its
        // thread feeds the socket's input pipe, so it stays alive until the test is done.
        Throwable[] readerFailure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        // Failures are stored rather than thrown, because an assertion in this thread would not
        // fail the test; the test thread rethrows them after connecting.
        Thread reader = new Thread(() -> {
            try {
                BBPOS bbpos = (BBPOS) pinPad;
                // link is only set once connecting starts, so the thread waits up to about five
                // seconds for it before reaching the socket through the private port field.
                for (int i = 0; i < 200 && bbpos.link == null; i++) {
                    Thread.sleep(25);
                }
                ShadowBluetoothSocket socket = socketOf((BluetoothTransport) field(bbpos.link, Transport.class, "port"));
                InputStream fromHost = socket.getOutputStreamSink();
                OutputStream toHost = socket.getInputStreamFeeder();
                byte[] reply = {0x66, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

                // Each handshake packet must be exactly 10 bytes and match CommandBuilder's packet
                // byte for byte before the reply is sent.
                assertArrayEquals(CommandBuilder.initBluetooth().buildPacket(), readBytes(fromHost, 10));
                toHost.write(reply);
                toHost.flush();
                assertArrayEquals(CommandBuilder.initSession().buildPacket(), readBytes(fromHost, 10));
                toHost.write(reply);
                toHost.flush();
                done.await(20, TimeUnit.SECONDS);
            } catch (Throwable t) {
                readerFailure[0] = t;
            }
        });
        reader.start();

        // Reader failures are checked right after connecting, so a handshake mismatch is reported
        // instead of a bare connection error.
        MiuraPinPadTest.connect(pinPad);
        if (readerFailure[0] != null) {
            throw readerFailure[0];
        }

        assertTrue(pinPad.isConnected());
        // After the handshakes the device counts as connected but not yet configured.
        assertEquals(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured, pinPad.getDeviceStatus().getStatus());
        pinPad.closeConnection();
        // Released only after closing, so the reader thread keeps the socket's input pipe open for
        // the whole connection.
        done.countDown();
        // The join is bounded, so a stuck reader thread cannot hang the test run.
        reader.join(10000);
    }

    @Test
    public void bluepad50ReaderIsBuiltAndOpensItsRfcommSocket() throws Throwable {
        // With a DBP0 name bonded, createPinPad must return a Bluepad50.
        bond("DBP0-0001");
        properties.setPinPadConnection("DBP0-0001", "BLUETOOTH_CONNECTION_TYPE", null, null);

        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        assertTrue(pinPad instanceof Bluepad50);
        // The settings ChipDnaMobile hands the reader with its first info request.
        pinPad.properties = properties;

        MiuraPinPadTest.connect(pinPad);

        // Bluepad50 keeps its transport in a private connection field, whereas ChipDnaDevice
        // reaches it through link.
        BluetoothTransport transport = (BluetoothTransport) field(pinPad, Bluepad50.class, "connection");
        // Called only for its wait and its assertion that the socket opened.
        socketOf(transport);
        assertTrue(pinPad.isConnected());
        pinPad.closeConnection();
        // Closing ends with a result callback; it is awaited so that it does not run after
        // ChipDnaMobile is disposed.
        String callback;
        // Other callbacks are skipped; five seconds without any callback also ends the loop, so
        // the test cannot hang here.
        do {
            callback = callbacks.poll(5, TimeUnit.SECONDS);
        } while (callback != null && !"TransactionResult".equals(callback));
    }

    @Test
    public void readerThatIsNotBondedFailsToConnect() throws Throwable {
        // An empty bonded set leaves the reader no device to match its name against.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        properties.setPinPadConnection("CHB20-0002", "BLUETOOTH_CONNECTION_TYPE", null, null);

        PinPad pinPad = PinPad.createPinPad(properties, context, null);
        try {
            MiuraPinPadTest.connect(pinPad);
            fail("connected to a reader that is not bonded");
        } catch (PaymentDeviceException e) {
            // Error codes are compared through their strings.
            assertEquals(PaymentDeviceErrorCode.ConnectionFailed.getErrorString(), e.getErrorCode().getErrorString());
        }
        assertTrue(!pinPad.isConnected());
    }
}
