/*
 * Abstract base for a byte-oriented port channel. Subclasses supply the open state, reads and
 * writes, while the shared ReadBuffer acts as a FIFO guarded by its own monitor. Producers fill it
 * with addByte/addBytes, and consumers block in takeByte, takeByteWait or takeAll until bytes
 * arrive, the port closes, or abort cancels the wait.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

abstract class AbstractPortChannel {
	/**
	 * Kept for subclasses; nothing in this class calls it.
	 */
	protected final StatusListener listener;
	/**
	 * Its take methods call the enclosing channel's isOpen, so once the port is closed a woken
	 * reader throws PortCommsIOException instead of returning data.
	 */
	protected final ReadBuffer buffer = new ReadBuffer();

	AbstractPortChannel(StatusListener listener) {
		this.listener = listener;
	}

	abstract void close();

	abstract boolean isOpen();

	abstract ArrayList<Integer> readAll() throws PortCommsIOException;

	abstract int readByteTimeout(int timeout) throws PortCommsIOException;

	abstract int readByte() throws PortCommsIOException;

	abstract void write(byte[] bytes) throws PortCommsIOException;

	abstract void write(byte[] bytes, int length) throws PortCommsIOException;

	abstract void write(byte[] bytes, int offset, int length) throws PortCommsIOException;

	abstract void writeByte(int value) throws PortCommsIOException;

	/**
	 * Empty here; subclasses put setup that can fail with PaymentDeviceException in an override.
	 */
	void initialise() throws PaymentDeviceException {

	}

	/**
	 * Releases readers blocked in takeAll or takeByteWait, which then return null or -1 when
	 * nothing is buffered; it neither closes the port nor discards buffered bytes.
	 */
	void abort() {
		buffer.cancel();
	}

	class ReadBuffer {
		private ArrayList<Integer> bytes = new ArrayList<Integer>();
		private boolean cancelled;
		/**
		 * Mirrors bytes.size(); every add, remove and clear updates both together.
		 */
		private int count;

		/**
		 * Waits at most once, and only while the port is open and empty, then returns -1 if still
		 * empty; a timeout of 0 makes Object.wait wait with no limit.
		 */
		synchronized int takeByte(int timeout) throws PortCommsIOException {
			if (isOpen() && count == 0) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {
				}
			}
			if(isOpen() == false)
				throw new PortCommsIOException();
			if (count > 0) {
				int value = bytes.remove(0);
				count--;
				return value;
			} else {
				return -1;
			}
		}

		synchronized ArrayList<Integer> takeAll() throws PortCommsIOException{
			// Reset on entry, so a cancel issued before this call is lost; only a cancel issued
			// during the wait ends it.
			cancelled = false;
			while (isOpen() && cancelled == false && count == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			if(isOpen() == false)
				throw new PortCommsIOException();
			if (count > 0) {
				@SuppressWarnings("unchecked")
				ArrayList<Integer> result = (ArrayList<Integer>) bytes.clone();
				bytes.clear();
				count = 0;
				return result;
			}
			return null;
		}

		synchronized int takeByteWait() throws PortCommsIOException {
			cancelled = false;
			while (isOpen() && cancelled == false && count == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			if(isOpen() == false)
				throw new PortCommsIOException();
			if (count > 0) {
				int value = bytes.remove(0);
				count--;
				return value;
			}
			return -1;
		}

		synchronized void addByte(int value) {
			count++;
			bytes.add(Integer.valueOf(value));
			notifyAll();
		}

		synchronized void addBytes(byte[] data, int totalByteCount) {
			count = count + totalByteCount;
			for (int i = 0; i < totalByteCount; i++) {
				// Masking turns a signed byte such as -1 into 255, keeping stored values in 0..255
				// so -1 stays free to mean no data.
				int unsignedByte = ((int) data[i]) & 0xff;
				bytes.add(Integer.valueOf(unsignedByte & 0xff));
			}
			notifyAll();
		}

		synchronized void clear() {
			bytes.clear();
			count = 0;
		}

		/**
		 * Unlike cancel, this leaves the flag alone, so takeAll and takeByteWait go back to
		 * waiting if the port is still open and empty.
		 */
		synchronized void wake() {
			notifyAll();
		}

		synchronized void cancel() {
			cancelled = true;
			notifyAll();
		}
	}
}
