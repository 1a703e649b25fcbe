/*
 * Frames traffic with a payment device on top of Transport, adding multi-part packets in both
 * directions. Incoming bytes pass through extractMessage, which cuts one complete frame off the
 * accumulated bytes. They then pass through classify, which drops, answers or reassembles frames
 * and marks them as response or unsolicited. Outgoing requests longer than getMaxFrameSize() are
 * split by splitIntoChunks. The caller then waits on multiPacketLock until handleMessage stores
 * the reply in solicitedResponse. The same lock and the multiPacketActive flag hold back
 * unsolicited acknowledgements while a multi-part send is in progress, and listener callbacks and
 * ACK sends run on two separate cached thread pools.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import timber.log.Timber;

class MultiPacketTransport extends Transport {
    private static final int MIN_PACKET_COUNT = 1;
    /**
     * A whole frame is these 4 header bytes, then the payload, then 1 checksum byte.
     */
    private static final int MIN_FRAME_LENGTH = 4; /* Header bytes before the payload. */
    /**
     * Payload bytes per outgoing chunk, e.g. a 250-byte payload is sent as chunks of 100, 100 and
     * 50.
     */
    private static final int MAX_CHUNK_SIZE = 100;

    /**
     * Cleared when a part with index 0 arrives, and replaced with a new list once the final part
     * has been assembled.
     */
    private ArrayList<ArrayList<Integer>> multiPacketBuffer; /* Accumulate parts of multi part message. */
    private volatile boolean multiPacketActive = false; /* True iff sending a multi-part message. */
    /**
     * Emptied at the start of a multi-part send; handleMessage replaces it with the reply, and
     * sendSynchronous reads it after its wait ends.
     */
    private ArrayList<Integer> solicitedResponse; /* Incoming packet. */
    private Object multiPacketLock; /* Lock mutating above fields, and signalling change. */
    /**
     * While true, handleMessage takes the first frame classified as Response as the answer to the
     * pending multi-part request.
     */
    private boolean awaitingSolicited; /* True iff waiting for a response to a long request. */

    private IUnsolicitedMessageListener unsolicitedListener;
    private ThreadPoolExecutor notifyExecutor; /* For general listener notification. */
    private ThreadPoolExecutor ackExecutor; /* For sending immediate ACK messages. */

    MultiPacketTransport(final BluetoothTransport port, final IUnsolicitedMessageListener unsolicitedListener) {
        super(port);
        multiPacketBuffer = new ArrayList<>();
        multiPacketLock = new Object();
        solicitedResponse = new ArrayList<>();
        this.unsolicitedListener = unsolicitedListener;
        notifyExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        ackExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    /**
     * Parse out a complete packet from a byte accumulation.
     */
    @Override
    ArrayList<Integer> extractMessage(ArrayList<Integer> response) {
        // Null means no complete frame yet; fewer than 4 bytes cannot even hold the header.
        if (response == null || response.size() == 0 ||
                response.size() < MIN_FRAME_LENGTH) {
            return null;
        }

        /* check for response starting with 0xff */
        if (response.get(0) == 0xff && response.size() >= 10) {
            int index = response.indexOf(new Integer(0x66)); /* 'f' is end of response. */
            return (index != -1) ? new ArrayList<>(response.subList(0, index)) : null;
        }

        /* check for response whose first byte is 0x66 */
        if (response.get(0) == 0x66 && response.size() >= 10) {
            return new ArrayList<>(response.subList(0, 10));
        }

        // Bytes 2 and 3 hold the payload length big-endian, e.g. 0x01, 0x2c gives 300.
        int dataSize = (response.get(2) << 8) + response.get(3);

        /* Packet ACK. */
        if (response.get(1) != 0 && dataSize == 0) {
            if (isAck(response)) {
                return new ArrayList<>(response.subList(0, 5));
            }
        }

        // Header, payload and checksum must all be present, e.g. a payload of 6 needs 11 bytes.
        if (response.size() < dataSize + MIN_FRAME_LENGTH + 1) {
            /* not enough bytes yet. */
            return null;
        }

        ArrayList<Integer> responseSubList = new ArrayList<>(response.subList(0, dataSize
                + MIN_FRAME_LENGTH + 1));

        // A failed checksum is handled like an incomplete frame: null is returned and the caller
        // waits for more bytes.
        boolean crcFlag = BbposPacketUtils.verifyChecksum(responseSubList);

        if (crcFlag) {
            return responseSubList;
        } else {
            return null;
        }
    }

    /**
     * Send given byte buffer as a synchronous request. This will split requests larger than
     * getMaxFrameSize() into chunks and send them. Otherwise a single packet will be sent.
     */
    @Override
    TransportResult sendSynchronous(final byte[] buffer, final int timeoutMs) {
        // Requests that fit in one frame go through the base class unchanged.
        if (buffer.length > getMaxFrameSize()) {
            // Multi-part mode is set under the lock before any chunk leaves, so handleMessage and
            // pending ACK tasks see it from the first chunk.
            synchronized (multiPacketLock) {
                multiPacketActive = true;
                awaitingSolicited = true;
                solicitedResponse.clear();
            }
            // The chunks carry only the payload; the request's own header and checksum are rebuilt
            // per chunk.
            ArrayList<byte[]> msgChunks = splitIntoChunks(buffer);
            try {
                // Each chunk except the last waits for its own reply through the base class; any
                // non-null error code, including ConnectionFailed on a closed port, ends the send
                // at once.
                for (int i = 0; i < msgChunks.size() - 1; ++i) {
                    TransportResult result = super.sendSynchronous(msgChunks.get(i), timeoutMs);
                    if (null != result.getErrorCode()) {
                        awaitingSolicited = false;
                        multiPacketActive = false;
                        return result;
                    }
                }

                // Holding the lock from sending the last chunk until wait() means handleMessage,
                // which needs the same lock, cannot store the reply before this thread waits.
                // Clearing multiPacketActive and notifying lets a held-back unsolicited ACK task
                // continue once the wait releases the lock.
                synchronized (multiPacketLock) {
                    super.sendAsync(msgChunks.get(msgChunks.size() - 1));
                    multiPacketActive = false;
                    multiPacketLock.notify();
                    multiPacketLock.wait(timeoutMs);
                }
            } catch (InterruptedException e) {
                Timber.w(e);
            }
            // If the wait ran out with no reply, solicitedResponse is still the empty list from
            // the start, so getErrorCode reports TimeOut.
            return new TransportResult(solicitedResponse, getErrorCode(solicitedResponse));
        } else {
            return super.sendSynchronous(buffer, timeoutMs);
        }
    }

    /**
     * Discriminate between possible received packets
     */
    @Override
    TransportVerdict classify(ArrayList<Integer> packet) {
        TransportVerdict result;

        // Frames led by 0xff are dropped.
        if (packet.get(0) == 0xff) {
            result = new TransportVerdict(TransportVerdict.Type.Discard, packet);
        } else if (isAck(packet)) {
            int index = packetIndex(packet);
            int total = totalPackets(packet);

            // An ACK for a part that is not the last one wakes the base sendSynchronous waiting on
            // that chunk; an ACK whose index equals the total is dropped. For example, sequence
            // byte 0x21 gives total 2 and index 1, which counts as a Response.
            if (index != total) {
                result = new TransportVerdict(TransportVerdict.Type.Response, packet);
            } else {
                result = new TransportVerdict(TransportVerdict.Type.Discard, packet);
            }
        } else if (isMultiPacket(packet)) {
            int index = packetIndex(packet);

            // Index 0 starts a new sequence and throws away any leftover parts.
            if (index == 0) {
                Timber.i("Clearing multi packet message data");
                multiPacketBuffer.clear();
            }

            int total = totalPackets(packet);
            multiPacketBuffer.add(new ArrayList<>(packet));
            // Intermediate parts are acknowledged at once and produce no verdict. For example,
            // 0x20 (index 0 of total 2) is acknowledged, and 0x22 (index 2) completes and
            // assembles three parts.
            if (index != total) {
                sendMultiPacketAck();
                result = new TransportVerdict(TransportVerdict.Type.Discard, packet);
            } else {
                ArrayList<Integer> multiPacket = assembleMultiPacket(multiPacketBuffer);
                multiPacketBuffer = new ArrayList<>();

                // The unsolicited test runs on the reassembled message, not on its last part.
                if (isUnsolicited(multiPacket)) {
                    acknowledgeUnsolicited(multiPacket);
                    result = new TransportVerdict(TransportVerdict.Type.Unsolicited, multiPacket);
                } else {
                    result = new TransportVerdict(TransportVerdict.Type.Response, multiPacket);
                }
            }
        } else if (isUnsolicited(packet)) {
            acknowledgeUnsolicited(packet);
            result = new TransportVerdict(TransportVerdict.Type.Unsolicited, packet);
        } else {
            result = new TransportVerdict(TransportVerdict.Type.Response, packet);
        }

        return result;
    }

    @Override
    void handleMessage(ArrayList<Integer> data) {
        // The first Response frame received during a multi-part request becomes its reply, and the
        // waiting sender is woken.
        synchronized (multiPacketLock) {
            if (awaitingSolicited && classify(data).getType() == TransportVerdict.Type.Response) {
                solicitedResponse = data;
                awaitingSolicited = false;
                multiPacketLock.notify();
                return;
            }
        }

        // Everything else goes to the listener on notifyExecutor, so the read thread does not
        // block on listener code.
        Timber.i("Unsolicited Response: %s", "");

        PaymentDeviceErrorCode errorCode = getErrorCode(data);

        UnsolicitedNotifier unsolicited = new UnsolicitedNotifier(new Vector<>(data), errorCode);
        notifyExecutor.execute(unsolicited);
    }

    /**
     * Reply to a valid incoming part of a multi part message.
     */
    private void sendMultiPacketAck() {
        // The ACK header is built from the part stored most recently, and each Integer is cut to
        // its low 8 bits for sending.
        ArrayList<Integer> lastPacket = multiPacketBuffer.get(multiPacketBuffer.size() - 1);
        ArrayList<Integer> ackPacket = BbposPacketUtils.buildHeader(lastPacket);

        byte[] ackPacketBuffer = new byte[ackPacket.size()];

        for (int i = 0; i < ackPacket.size(); ++i) {
            ackPacketBuffer[i] = ackPacket.get(i).byteValue();
        }

        // Sent asynchronously because this runs on the read thread from classify and must not wait
        // for a reply.
        sendAsync(ackPacketBuffer);
    }

    /**
     * Reply to a device initiated message.
     */
    private void acknowledgeUnsolicited(ArrayList<Integer> packet) {
        // Runs on ackExecutor because it may block for up to three 3000 ms waits while a
        // multi-part send is active.
        ackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (multiPacketLock) {
                        int attempts = 0;
                        // Every wake-up counts as an attempt, whether it comes from a notify or a
                        // timeout; if the send is still active after three, no ACK is sent.
                        while (multiPacketActive && attempts < 3) {
                            try {
                                Timber.i("Wait for multipacket processing %d", attempts);
                                multiPacketLock.wait(3000);
                                ++attempts;
                            } catch (InterruptedException e) {
                                Timber.w(e);
                            }
                        }
                        if (multiPacketActive) {
                            Timber.w("Unsolicited ACK timeout");
                            return;
                        }
                    }

                    // Bytes 4 and 5 are turned into a 0x-prefixed hex string and decoded to the
                    // integer command code.
                    String cmdTypeStr = String.format("0x%s",
                            TlvCodec.toHexString(new ArrayList<>(packet.subList(4, 6)), 2));

                    int cmdTypeInt = Integer.decode(cmdTypeStr);
                    BBPOSConsts.BBPOSCommandType cmdType = BbposPacketUtils.commandTypeFromCode(cmdTypeInt);

                    // Unknown codes and the check-card result get no reply; every other command
                    // type is answered with a type-only packet of the same type.
                    if (cmdType == null || cmdType == BBPOSConsts.BBPOSCommandType.ResponseCheckCardResult) {
                        Timber.i("No acknowledgement required.");
                    } else {
                        Timber.i("Acknowledging unsolicited message");
                        byte[] message = CommandBuilder.buildTypeOnly(cmdType).buildPacket();

                        sendAsync(message);
                    }
                } catch (Exception e) {
                    Timber.wtf(e, "Unexpected exception thrown");
                    throw e;
                }
            }
        });
    }

    /**
     * Search a packet byte buffer for encoded error codes.
     */
    @Override
    PaymentDeviceErrorCode getErrorCode(ArrayList<Integer> data) {
        // No bytes means nothing arrived before the wait ended.
        if (data.size() == 0) {
            data.clear();
            return PaymentDeviceErrorCode.TimeOut;
        } else if (isAck(data)) {
            return null;
        }

        // For this 0x03, 0x01 command the checks below apply to a slice from index 5 that drops
        // the last byte. For example, a 20-byte packet leaves 14 elements.
        if (data.size() > 5 && data.get(4) == 0x03 && data.get(5) == 0x01) {
            // Search only the data following the header for an error code.
            data = new ArrayList<>(data.subList(5, data.size() - 1));
        }

        // Exactly 11 elements means DataMissing. A longer list with 0xde at index 9 and 0x01 at
        // index 11 means PinPadResponseInvalid, and anything else gives no error.
        if (data.size() == 11) {
            return PaymentDeviceErrorCode.DataMissing;
        } else if (data.size() > 11 && data.get(9) == 0xde && data.get(11) == 0x01) {
            return PaymentDeviceErrorCode.PinPadResponseInvalid;
        }
        return null;
    }

    /**
     * Predicate whether a packet is an unsolicited message.
     */
    boolean isUnsolicited(ArrayList<Integer> response) {
        // A cancel-process code, taken as the sum of bytes 4 and 5, counts as unsolicited whenever
        // the base class is not awaiting a response.
        if (response.size() > 5 &&
                response.get(4) + response.get(5) == BBPOSConsts.BBPOSCommandType.ResponseCancelProcess.getCode() &&
                !awaitingResponse) {
            return true;
        }

        // Otherwise a frame longer than 5 bytes, with an even byte 5 and not led by 0x66 or 0xff,
        // is unsolicited; an odd byte 5 marks a reply.
        if (response.size() <= 5 ||
                response.get(5) % 2 != 0 ||
                response.get(0) == 0x66 ||
                response.get(0) == 0xff) {
            return false;
        }

        return true;
    }

    /**
     * Predict length of an incoming (valid) packet.
     */
    int expectedLength(ArrayList<Integer> packet) {
        int len = packet.size();

        // Fixed frames are 10 bytes; other frames need the 4-byte header before their length is
        // known (-1). Their length is the payload plus 5, e.g. a length of 0x0010 gives 21.
        if ((packet.get(0) == 0x66 && len == 10) ||
                (packet.get(0) == 0xff && packet.get(packet.size() - 1) == 0xbd)) {
            return 10;
        }

        if (len < 5) {
            return -1;
        } else {
            int dataSize = (packet.get(2) << 8) + packet.get(3);
            return dataSize + 5;
        }
    }

    boolean isMultiPacket(final ArrayList<Integer> packet) {
        // ACKs match this test as well, which is why classify checks isAck first.
        return packet.get(1) != 0 && packet.get(0) != 0xff && packet.get(0) != 0x66;
    }

    /**
     * Inspect the multi-part packet header to extract the packet count field.
     */
    int totalPackets(final ArrayList<Integer> header) {
        // The high nibble holds the index of the final part, one less than the part count, e.g.
        // 0x21 gives 2; a sequence is complete when packetIndex equals this.
        return header.get(1) >> 4;
    }

    /**
     * Inspect a multi-part header to extract the sequence field.
     */
    int packetIndex(final ArrayList<Integer> header) {
        return header.get(1) & 0xf;
    }

    /**
     * Split a request's payload into chunks, each with its own header and checksum.
     */
    ArrayList<byte[]> splitIntoChunks(final byte[] packet) {
        // The input's 4-byte header and trailing checksum are dropped, e.g. a 255-byte request
        // leaves 250 payload bytes, which split into 3 parts.
        byte[] data = Arrays.copyOfRange(packet, MIN_FRAME_LENGTH, packet.length - 1);
        int dataLength = data.length;

        ArrayList<byte[]> result = new ArrayList<>();

        int intOffset = 0;
        int parts = (int) Math.ceil(dataLength / (double) MAX_CHUNK_SIZE);

        for (int i = 0; i < parts; ++i) {
            int packetSize = (dataLength > MAX_CHUNK_SIZE) ? MAX_CHUNK_SIZE : dataLength;
            // The running value drops by the bytes taken, so the last chunk's size matches the
            // bytes actually left.
            dataLength -= packetSize;

            // The text is 00 followed by the last index and the current index, e.g. 3 parts with i
            // = 1 give 0021, so byte 1 is 0x21 and matches the nibbles read by totalPackets and
            // packetIndex.
            byte[] packetIndexes = TlvCodec.hexToBytes(String.format(Locale.US, "00%d%d", parts - 1, i));
            // Chunk length as two big-endian bytes, e.g. 100 gives 0064.
            byte[] sizeBytes = TlvCodec.hexToBytes(String.format("%04x", packetSize));
            byte[] dataBytes = Arrays.copyOfRange(data, intOffset, intOffset + packetSize);

            intOffset += packetSize;

            // concat puts its first argument after its second, so the chunk is built as index
            // bytes, then length, then data, and the checksum over all of it goes last.
            byte[] mostSignificantBytes = new byte[]{};
            mostSignificantBytes = concat(packetIndexes, mostSignificantBytes);
            mostSignificantBytes = concat(sizeBytes, mostSignificantBytes);
            mostSignificantBytes = concat(dataBytes, mostSignificantBytes);

            byte crcPacked = (byte) BbposPacketUtils.crc8(mostSignificantBytes);

            byte[] leastSignificantBytes = mostSignificantBytes;
            leastSignificantBytes = appendByte(crcPacked, leastSignificantBytes);

            result.add(leastSignificantBytes);
        }

        return result;
    }

    /**
     * Returns b followed by a; with a null b it returns a itself.
     */
    private byte[] concat(byte[] a, byte[] b) {
        if (null != b) {
            byte[] c = new byte[b.length + a.length];
            System.arraycopy(b, 0, c, 0, b.length);
            System.arraycopy(a, 0, c, b.length, a.length);
            return c;
        } else {
            return a;
        }
    }

    /**
     * Returns a copy of b with a added at the end; a null b is returned as null.
     */
    private byte[] appendByte(byte a, byte[] b) {
        if (null != b) {
            byte[] c = new byte[b.length + 1];

            for (int i = 0; i < c.length; ++i) {
                c[i] = i < b.length ? b[i] : a;
            }
            return c;
        } else {
            return b;
        }
    }

    /**
     * Frames up to 120 bytes are sent whole; longer ones are split.
     */
    int getMaxFrameSize() {
        return 120;
    }

    /**
     * Predicate, whether a given packet matches the ACK format.
     */
    boolean isAck(ArrayList<Integer> packet) {
        // An ACK is exactly 5 bytes: a non-zero sequence byte, a zero length and a valid checksum
        // over those 5 bytes.
        if (packet.size() <= 4 || packet.get(1) == 0) {
            return false;
        }

        ArrayList<Integer> data = new ArrayList<>(packet.subList(0, 5));
        int dataSize = (packet.get(2) << 8) + packet.get(3);
        return BbposPacketUtils.verifyChecksum(data) && dataSize == 0;
    }

    /**
     * Join the payloads of all parts into a single packet with a new header and checksum.
     */
    ArrayList<Integer> assembleMultiPacket(ArrayList<ArrayList<Integer>> parts) {
        ArrayList<Integer> commandData = new ArrayList<>();
        ArrayList<Integer> dataWithChecksum;
        int total;
        // The parts' command data is joined in list order; after the loop, total equals the part
        // count.
        for (total = 0; total < parts.size(); ++total) {
            ArrayList<Integer> part = BbposPacketUtils.getCommandData(parts.get(total));
            commandData.addAll(part);
        }

        // Becomes the index of the last part, which goes in both nibbles, e.g. 3 parts give 0x22.
        int packetCount = --total;

        dataWithChecksum = new ArrayList<>();
        dataWithChecksum.add(0x0);
        dataWithChecksum.add((packetCount << 4) + packetCount);

        // The joined length is stored big-endian, e.g. 250 gives 0x00, 0xfa.
        byte[] dataLength = TlvCodec.hexToBytes(String.format("%04x", commandData.size()));

        dataWithChecksum.add(dataLength[0] & 0xff);
        dataWithChecksum.add(dataLength[1] & 0xff);
        dataWithChecksum.addAll(commandData);

        byte[] primativeData = new byte[dataWithChecksum.size()];

        for (int i = 0; i < dataWithChecksum.size(); ++i) {
            primativeData[i] = dataWithChecksum.get(i).byteValue();
        }

        // The checksum covers the new header and the whole joined payload.
        int crc = BbposPacketUtils.crc8(primativeData);
        dataWithChecksum.add(crc);

        return dataWithChecksum;
    }

    /**
     * A task to notify a listener of possible unsolicited messages coming from the device.
     */
    private class UnsolicitedNotifier implements Runnable {
        private Vector<Integer> message;
        private PaymentDeviceErrorCode errorCode;

        UnsolicitedNotifier(Vector<Integer> message, final PaymentDeviceErrorCode errorCode) {
            this.message = message;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            try {
                // The listener gets its own ArrayList copy of the message.
                unsolicitedListener.onUnsolicitedMessage(new TransportResult(new ArrayList<>(message), errorCode));
            } catch (Exception e) {
                Timber.wtf(e, "Unexpected exception thrown");
                throw e;
            }
        }
    }
}
