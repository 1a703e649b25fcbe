/*
 * Plays the reader's side of a Miura TCP link on a loopback server socket. It sends one message
 * split over two chained frames, lets the library answer on its own thread, and checks the frame
 * the library writes back byte by byte. The frame helper builds frames with the same LRC rule the
 * assertions use to decode the library's frame.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Miura framing over TCP: 01 PCB LEN DATA LRC, with PCB bit 01 chaining the frames of one
 * message and the LRC the XOR of every byte before it.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuraFramingTest {

    private Context context;

    @Before
    public void setUp() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        Parameters init = new Parameters();
        init.add(ParameterKeys.Password, "test-password");
        ChipDnaMobile.initialize(context, init);
    }

    @After
    public void tearDown() {
        ChipDnaMobile.dispose();
    }

    /**
     * "Device comms ready" (E6 {C3 01}) sent as two chained frames must be taken as one message:
     * only then does the reader send its first command, whose frame is checked here.
     */
    @Test
    public void chainedFramesMakeOneMessageAndCommandsCarryLrc() throws Throwable {
        // Port 0 lets the system pick any free port, and the backlog of 1 allows the single
        // connection the library makes to the port passed to it below.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
            properties.setPinPadConnection("Miura 102", "TCPIP_CONNECTION_TYPE", "127.0.0.1",
                    Integer.toString(server.getLocalPort()));
            PinPad pinPad = PinPad.createPinPad(properties, context, null);
            MiuraPinPadTest.connect(pinPad);

            try (Socket link = server.accept()) {
                OutputStream out = link.getOutputStream();
                // PCB 0x41 has the chaining bit 01 set, so these three data bytes only begin the
                // message. PCB 0x40 clears the bit, so the second frame completes it.
                out.write(frame(0x41, 0xE6, 0x03, 0xC3));
                out.write(frame(0x40, 0x01, 0x01));
                out.flush();

                // The request blocks for a reply this test never sends. Closing the link at the
                // end of the try block ends it, with the exception swallowed here.
                Thread info = new Thread(() -> {
                    try {
                        pinPad.requestPinPadInfo(properties);
                    } catch (PaymentDeviceException e) {
                        // The link is closed below
                    }
                });
                info.start();

                DataInputStream in = new DataInputStream(link.getInputStream());
                byte[] head = new byte[3];
                in.readFully(head);
                assertEquals(0x01, head[0]);
                assertEquals(0x00, head[1]);
                byte[] data = new byte[head[2] & 0xff];
                in.readFully(data);
                // Bytes are sign-extended to int before the XOR, so the result can carry high
                // bits. The & 0xff below cuts it back to the one byte on the wire, and the & 0xff
                // above keeps a length over 127 from going negative.
                int lrc = head[0] ^ head[1] ^ head[2];
                for (byte b : data) {
                    lrc ^= b;
                }
                assertEquals(lrc & 0xff, in.readUnsignedByte());

                assertEquals((byte) 0xD2, data[0]);
                assertEquals((byte) 0x01, data[1]);
                // The text's length is in data[4], and the text starts right after it at offset 5.
                assertEquals("Checking\nConfiguration\n", new String(data, 5, data[4], StandardCharsets.ISO_8859_1));
            }
            pinPad.closeConnection();
            assertFalse(pinPad.isConnected());
        }
    }

    /**
     * Builds one frame 4 bytes longer than its data, and only for up to 255 data bytes since the
     * length is a single byte. For example, frame(0x40, 0x01, 0x01) gives 01 40 02 01 01 followed
     * by the LRC 01^40^02^01^01 = 0x43.
     */
    private static byte[] frame(int pcb, int... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x01;
        frame[1] = (byte) pcb;
        frame[2] = (byte) data.length;
        int lrc = frame[0] ^ frame[1] ^ frame[2];
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = (byte) data[i];
            lrc ^= data[i];
        }
        frame[data.length + 3] = (byte) lrc;
        return frame;
    }
}
