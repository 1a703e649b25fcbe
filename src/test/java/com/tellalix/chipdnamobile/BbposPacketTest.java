/*
 * Checks BBPOS framing with CommandBuilder, BbposPacketUtils and MultiPacketTransport. A frame
 * starts with a 4-byte header whose last two bytes give the body length and ends with a CRC-8 over
 * everything before it. MultiPacketTransport pulls whole frames out of a byte stream, reassembles
 * multi-part frames into one message and splits long packets into parts. Frames are handled as
 * lists of unsigned ints, so the ints helper converts bytes first.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/**
 * BBPOS frame rules: header, length and CRC-8 framing, extraction from a byte stream, and
 * reassembly of multi-part messages.
 */
public class BbposPacketTest {

    /**
     * Masking with 0xff turns bytes above 0x7f into 128 to 255 instead of negative values.
     */
    private static ArrayList<Integer> ints(byte[] bytes) {
        ArrayList<Integer> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b & 0xff);
        }
        return list;
    }

    /* A multi-part frame: 00, last index / index nibbles, length, payload, CRC-8. */
    private static ArrayList<Integer> part(int last, int index, Integer... payload) {
        // For example, part(1, 1, ...) puts 0x11 in the second byte; the length sits only in the
        // low length byte, so payloads must stay under 256 bytes.
        ArrayList<Integer> frame = new ArrayList<>(Arrays.asList(0x00, (last << 4) + index, 0x00, payload.length));
        frame.addAll(Arrays.asList(payload));
        // crc8 takes bytes, so the header and payload are copied back into a byte array before the
        // checksum is appended.
        byte[] raw = new byte[frame.size()];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) frame.get(i).intValue();
        }
        frame.add(BbposPacketUtils.crc8(raw));
        return frame;
    }

    @Test
    public void commandFrameIsExtractedWholeFromTheStream() {
        byte[] packet = CommandBuilder.requestDeviceInfo().buildPacket();
        ArrayList<Integer> frame = ints(packet);

        // header: packet type 0000, then the body length; the last byte is the CRC-8 of the rest
        assertEquals(0x00, (int) frame.get(0));
        assertEquals(0x00, (int) frame.get(1));
        // The length counts only the body: the 4 header bytes and the trailing checksum are
        // excluded, hence packet.length - 5.
        assertEquals(packet.length - 5, (frame.get(2) << 8) + frame.get(3));
        assertTrue(BbposPacketUtils.verifyChecksum(frame));
        // the message type carries the command value in its high byte
        assertEquals(BBPOSConsts.BBPOSCommandType.CommandRequestDeviceInfo.getValue(), (int) frame.get(4));

        // The tests build the transport with null arguments and call only its framing methods.
        MultiPacketTransport transport = new MultiPacketTransport(null, null);

        // half a frame is not a message yet
        ArrayList<Integer> stream = new ArrayList<>(frame.subList(0, frame.size() / 2));
        assertNull(transport.extractMessage(stream));

        // a frame followed by the start of the next one yields exactly the first frame
        stream = new ArrayList<>(frame);
        stream.addAll(frame.subList(0, 3));
        // Extraction stops at the length the header gives, so the three trailing bytes of the next
        // frame are left out.
        assertEquals(frame, transport.extractMessage(stream));
    }

    @Test
    public void frameWithBadChecksumIsNotExtracted() {
        ArrayList<Integer> frame = ints(CommandBuilder.requestDeviceInfo().buildPacket());
        int last = frame.size() - 1;
        // Flipping the lowest bit of the checksum makes verification fail, so the otherwise
        // complete frame is rejected.
        frame.set(last, frame.get(last) ^ 0x01);

        assertNull(new MultiPacketTransport(null, null).extractMessage(frame));
    }

    @Test
    public void multiPartMessageIsAcknowledgedAndReassembled() {
        MultiPacketTransport transport = new MultiPacketTransport(null, null);

        // This is part 0 of a message whose last part index is 1.
        TransportVerdict first = transport.classify(part(1, 0, 0x12, 0x01, 0xaa));
        // earlier parts are held back (and acknowledged)
        assertEquals(TransportVerdict.Type.Discard, first.getType());

        // The final part makes classify return the whole message, not just this part.
        TransportVerdict second = transport.classify(part(1, 1, 0xbb, 0xcc));
        assertEquals(TransportVerdict.Type.Response, second.getType());

        ArrayList<Integer> message = second.getNumbers();
        List<Integer> payload = message.subList(4, message.size() - 1);
        // Payloads are joined in index order, and the rebuilt frame gets a fresh length and
        // checksum.
        assertEquals(Arrays.asList(0x12, 0x01, 0xaa, 0xbb, 0xcc), payload);
        assertEquals(payload.size(), (message.get(2) << 8) + message.get(3));
        assertTrue(BbposPacketUtils.verifyChecksum(message));
    }

    @Test
    public void longRequestIsSplitIntoChunksThatReassembleToItsPayload() {
        MultiPacketTransport transport = new MultiPacketTransport(null, null);
        // header, 250 payload bytes, checksum
        byte[] packet = new byte[4 + 250 + 1];
        // Each payload byte is set from its position, so any reordering or loss during reassembly
        // would show up in the comparison.
        for (int i = 4; i < packet.length - 1; i++) {
            packet[i] = (byte) i;
        }

        ArrayList<byte[]> chunks = transport.splitIntoChunks(packet);
        // The 250 payload bytes must come out as three chunks, and feeding them to classify in
        // order must end with the reassembled message.
        assertEquals(3, chunks.size());
        TransportVerdict verdict = null;
        for (byte[] chunk : chunks) {
            verdict = transport.classify(ints(chunk));
        }

        assertEquals(TransportVerdict.Type.Response, verdict.getType());
        ArrayList<Integer> message = verdict.getNumbers();
        // The reassembled payload must equal the original bytes between the header and the
        // checksum.
        assertEquals(ints(Arrays.copyOfRange(packet, 4, packet.length - 1)), message.subList(4, message.size() - 1));
        assertEquals(250, (message.get(2) << 8) + message.get(3));
    }

    @Test
    public void cancelledCommandAndDateAreWrittenAsTheReaderReadsThem() {
        ArrayList<Integer> cancelFrame = ints(CommandBuilder.cancelProcess(
                BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode).buildPacket());
        // The encoded cancel command must contain this exact hex sequence.
        String cancel = TlvCodec.toHexString(cancelFrame, cancelFrame.size());
        assertTrue(cancel.contains("df59022200"));

        Calendar date = new GregorianCalendar(2024, Calendar.MARCH, 15, 13, 45, 59);
        // The calendar value is written as two digits each for year, month, day, hour, minute and
        // second.
        assertEquals("240315134559", BbposPacketUtils.formatDateAsBcd(date.getTime()));
    }

    @Test
    public void maskedPanKeepsOnlyTheLeadingDigits() {
        // The first byte is 0x08, matching the eight bytes that follow; those give 16 digits, of
        // which only the first six are shown and the rest become asterisks.
        ArrayList<Integer> tag = new ArrayList<>(Arrays.asList(0x08, 0x47, 0x61, 0x73, 0x90, 0x01, 0x01, 0x00, 0x10));
        assertEquals("476173**********", BbposPacketUtils.maskPan(tag, 6));
    }
}
