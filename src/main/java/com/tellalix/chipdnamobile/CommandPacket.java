/*
 * Builds a command frame for a card reader from a growing payload byte array. Callers append raw
 * bytes, ints or hex text. buildPacket then puts a type-and-length header in front and a CRC-8
 * byte at the end. splitIntoChunks cuts that built frame into numbered chunks of at most 200 data
 * bytes, each with its own header and CRC. buildPacket rewrites payload in place, so
 * splitIntoChunks must run after it, and both use the trailer field as shared scratch space.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

class CommandPacket {
	/**
	 * Largest number of data bytes that splitIntoChunks puts in one chunk.
	 */
	private static final int MAX_CHUNK_SIZE = 200;
	
	private BBPOSConsts.BBPOSCommandType commandType;
	private BBPOSConsts.BBPOSPacketType packetType;
	/**
	 * Both constructors set this to true; callers turn it off with setExpectsResponse.
	 */
	private boolean expectsResponse;

	private byte[] payload;
	/**
	 * Scratch buffer: buildPacket collects the header in it, and splitIntoChunks rebuilds it for
	 * each chunk, so after a split it holds the last chunk.
	 */
	private byte[] trailer;

	CommandPacket(BBPOSConsts.BBPOSCommandType command, BBPOSConsts.BBPOSPacketType packetType) {
		this.commandType = command;
		this.packetType = packetType;
		this.expectsResponse = true;
	}

	/**
	 * Works like the two-argument form with the Normal packet type, so buildPacket will add a
	 * header and a CRC.
	 */
	CommandPacket(BBPOSConsts.BBPOSCommandType command) {
		this.commandType = command;
		this.packetType = BBPOSConsts.BBPOSPacketType.Normal;
		this.expectsResponse = true;
	}

	void setExpectsResponse(boolean expectsResponse) {
		this.expectsResponse = expectsResponse;
	}

	boolean isExpectsResponse() {
		return expectsResponse;
	}

	void setCommandType(BBPOSConsts.BBPOSCommandType command) {
		this.commandType = command;
	}

	private void appendByte(byte next) {
		if (payload != null) {
			byte[] tmp = new byte[payload.length + 1];

			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = i < payload.length ? payload[i] : next;
			}

			payload = tmp;
		} else {
			payload[0] = next;
		}
	}

	private void appendTrailerByte(byte next) {
		if (trailer != null) {
			byte[] tmp = new byte[trailer.length + 1];

			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = i < trailer.length ? trailer[i] : next;
			}

			trailer = tmp;
		} else {
			trailer[0] = next;
		}
	}

	void appendIntByte(int b) {
		if (payload != null) {
			byte[] tmp = new byte[payload.length + 1];

			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = i < payload.length ? payload[i] : (byte) b;
			}

			payload = tmp;
		} else {
			payload = new byte[] { (byte) b };
		}
	}

	/**
	 * On an empty payload the given array itself is kept, not a copy; every later append or
	 * prepend builds a new array instead of writing into it.
	 */
	void appendBytes(byte[] bytes) {
		if (payload != null) {
			byte[] tmp = new byte[payload.length + bytes.length];

			System.arraycopy(payload, 0, tmp, 0, payload.length);
			System.arraycopy(bytes, 0, tmp, payload.length, bytes.length);

			payload = tmp;
		} else {
			payload = bytes;
		}
	}

	/**
	 * The string goes through TlvCodec.hexToBytes first, so it is taken as hex text rather than
	 * characters; the bytes are then appended as in appendBytes.
	 */
	void appendString(String string) {
		byte[] toAppend = TlvCodec.hexToBytes(string);

		if (payload != null) {
			byte[] newPayload = new byte[payload.length + toAppend.length];

			System.arraycopy(payload, 0, newPayload, 0, payload.length);
			System.arraycopy(toAppend, 0, newPayload, payload.length, toAppend.length);

			payload = newPayload;
		} else {
			payload = toAppend;
		}
	}

	private void prependBytes(byte[] bytes) {
		if (payload != null) {
			byte[] tmp = new byte[payload.length + bytes.length];

			System.arraycopy(bytes, 0, tmp, 0, bytes.length);
			System.arraycopy(payload, 0, tmp, bytes.length, payload.length);

			payload = tmp;
		} else {
			payload = bytes;
		}
	}

	private void appendTrailerBytes(byte[] bytes) {
		if (trailer != null) {
			byte[] tmp = new byte[trailer.length + bytes.length];

			System.arraycopy(trailer, 0, tmp, 0, trailer.length);
			System.arraycopy(bytes, 0, tmp, trailer.length, bytes.length);

			trailer = tmp;
		} else {
			trailer = bytes;
		}
	}

	void appendDataBytes(byte[] bytes) {
		if (payload != null) {
			byte[] tmp = new byte[payload.length + bytes.length];

			System.arraycopy(payload, 0, tmp, 0, payload.length);
			System.arraycopy(bytes, 0, tmp, payload.length, bytes.length);

			payload = tmp;
		} else {
			payload = bytes;
		}
	}

	public byte[] getData() {
		return payload;
	}

	BBPOSConsts.BBPOSCommandType getCommandType() {
		return commandType;
	}

	/**
	 * Example: with a packet type of ordinal 1 and a 3-byte payload, the header text is "0001"
	 * then "0003", placed before the payload. The CRC covers header plus payload because
	 * prependBytes runs before crc8. The returned array is the payload field itself.
	 */
	byte[] buildPacket() {
		// With packet type None the payload is returned untouched, without header or CRC.
		if (packetType != BBPOSConsts.BBPOSPacketType.None) {
			byte[] commandType = TlvCodec.hexToBytes(String.format("%04x", packetType.ordinal()));
			byte[] dataLength = TlvCodec.hexToBytes(String.format("%04x", payload.length));

			appendTrailerBytes(commandType);
			appendTrailerBytes(dataLength);
			prependBytes(trailer);

			byte crc8 = (byte) BbposPacketUtils.crc8(payload);
			appendByte(crc8);
		}

		return payload;
	}

	/**
	 * Each chunk holds a type built from "00", the last chunk index and this chunk's index, then
	 * the chunk length as four hex digits, then the data, then a CRC-8 over all of these. Example:
	 * 250 data bytes give two chunks of 200 and 50 bytes, with type text "0010" and "0011".
	 */
	ArrayList<byte[]> splitIntoChunks() {
		// skip the 4 byte packet header and the trailing checksum byte
		byte[] data = Arrays.copyOfRange(payload, 4, payload.length - 1);
		ArrayList<byte[]> retVal = new ArrayList<>();

		// The loop raises the count until count times 200 exceeds the data length, so the count
		// equals length / 200 + 1; an empty frame still gives one chunk.
		int packetCount = 0;
		int i = data.length;
		do {
			packetCount++;
		} while (i >= packetCount * MAX_CHUNK_SIZE);

		int j = 0;
		for (int p = 0; p < packetCount; p++) {
			int chunkLength = i <= MAX_CHUNK_SIZE ? i : MAX_CHUNK_SIZE;
			// The remaining count drops by the number of bytes taken. 399 bytes gives
			// chunks of 200 and 199.
			i -= chunkLength;

			String commandType = String.format(Locale.US, "00%d%d", packetCount - 1, p);
			byte[] cType = TlvCodec.hexToBytes(commandType);
			byte[] dataLength = TlvCodec.hexToBytes(String.format("%04x", chunkLength));
			byte[] dataChunk = Arrays.copyOfRange(data, j, j + chunkLength);

			// Each chunk starts from a fresh empty trailer, and each append makes a new array, so
			// every list entry is a distinct array.
			trailer = new byte[0];
			appendTrailerBytes(cType);
			appendTrailerBytes(dataLength);
			appendTrailerBytes(dataChunk);

			// Unlike buildPacket, this CRC covers only the chunk's own header and data.
			byte crc8 = (byte) BbposPacketUtils.crc8(trailer);
			appendTrailerByte(crc8);

			retVal.add(trailer);
			j += chunkLength;
		}

		return retVal;
	}
}
