package com.tellalix.chipdnamobile;

import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

/**
 * Transport provides functionality for sending and receiving of data packets.
 * <p>
 * It sends a packet asynchronously in a queue and wait for response in a blocking call.
 */
abstract class Transport {
    protected static final boolean DEBUG = false;

    private static final int MAX_ATTEMPTS = 3; /* How many times to retry the request. */
    private BluetoothTransport port;

    private Thread readThread;
    private Thread writeThread;

    private final Object responseLock = new Object(); /* Lock waiting for incoming packet. */
    private BlockingQueue<byte[]> outgoingQueue; /* async write requests. */

    private ArrayList<Integer> response; /* Incoming packet. */
    /**
     * Set by the caller of sendSynchronous and cleared by the read thread once a Response arrives;
     * volatile because the read thread tests it outside responseLock.
     */
    protected volatile boolean awaitingResponse;
    private int timeoutMs; /* How long to wait for response. */

    Transport(final BluetoothTransport port) {
        this.port = port;

        response = new ArrayList<>();
        outgoingQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Abstract method to parse an incoming packet.
     *
     * @param response Accumulation of bytes received.
     * @return Extraction of a valid packet from response, or null
     */
    abstract ArrayList<Integer> extractMessage(ArrayList<Integer> response);

    /**
     * Abstract method to classify a packet.
     *
     * @param packet Valid incoming data packet.
     * @return Type of packet received.
     */
    abstract TransportVerdict classify(ArrayList<Integer> packet);

    abstract PaymentDeviceErrorCode getErrorCode(ArrayList<Integer> data);

    abstract void handleMessage(ArrayList<Integer> data);

    /**
     * Each call starts a new thread, so calling it twice leaves two readers competing for the same
     * port data.
     */
    void startReading() {
        readThread = new Thread(new ReadThread());
        readThread.start();
    }

    void startWriting() {
        writeThread = new Thread(new WriteThread());
        writeThread.start();
    }

    /**
     * This method sends given byte buffer and returns the received response as a
     * TransportResult, or a ConnectionFailed result if the underlying port is closed.
     */
    TransportResult sendSynchronous(byte[] buffer, int timeoutMs) {
        try {
            synchronized (responseLock) {
                // Cleared first so a timeout leaves an empty list, which subclasses may map to a
                // TimeOut error.
                this.response.clear();

                if (isPortOpen()) {
                    awaitingResponse = true;
                    this.timeoutMs = timeoutMs;

                    int attempts = 0;

                    // The same buffer is re-queued on each timeout, up to three sends; a reply
                    // that comes after the last wait is not taken as the response, because the
                    // loop has already ended.
                    while (awaitingResponse && attempts < MAX_ATTEMPTS && isPortOpen()) {
                        Timber.i("Host attempt %d: Sending Sync: %s", attempts, "");
                        outgoingQueue.put(buffer);
                        // Wakes early on notify from the read thread or from close(), and spurious
                        // wakeups also count as an attempt.
                        responseLock.wait(this.timeoutMs);
                        attempts++;
                    }
                }
            }
        } catch (InterruptedException e) {
            Timber.w(e);
            // Clears the flag so a late reply goes to handleMessage instead of overwriting the
            // result.
            awaitingResponse = false;
        }

        // The result is built outside the lock, so the response list read here is whatever the
        // read thread last assigned.
        if (isPortOpen()) {
            PaymentDeviceErrorCode errorCode = getErrorCode(response);
            return new TransportResult(response, errorCode);
        } else {
            return new TransportResult(null, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    void sendAsync(byte[] packet) {
        Timber.i("Host: Sending Async: %s", "");

        try {
            outgoingQueue.put(packet);
        } catch (InterruptedException e) {
            Timber.w(e);
        }
    }

    boolean isPortOpen() {
        return port != null && port.isOpen();
    }

    String integersToHex(ArrayList<Integer> buffer) {
        StringBuilder result = new StringBuilder();
        for (Integer num : buffer) {
            // %02x on an Integer prints every significant hex digit, so values above 0xff give
            // more than two characters.
            result.append(String.format("%02x", num));
        }
        return result.toString();
    }

    String bytesToHex(byte[] buffer) {
        StringBuilder result = new StringBuilder();
        for (byte num : buffer) {
            // A negative byte is formatted by its bit pattern, for example -1 becomes "ff".
            result.append(String.format("%02x", num));
        }
        return result.toString();
    }

    /**
     * The interrupts come before the notify so waiting senders resume only after both threads have
     * been told to stop, and the port is closed last.
     */
    void close() {
        Timber.i("close");
        if (null != writeThread) {
            writeThread.interrupt();
        }

        if (null != readThread) {
            readThread.interrupt();
        }

        synchronized (responseLock) { /* This will release waiting thread if we are still waiting. */
            responseLock.notifyAll();
        }

        if (port != null) {
            port.close();
        }
    }

    /**
     * Thread that reads responses from the port.
     */
    class ReadThread implements Runnable {
        @Override
        public void run() {
            try {
                Timber.i("Running Read Thread");
                // This local buffer keeps partial frames between reads and hides the outer
                // response field, which is reached through Transport.this.
                ArrayList<Integer> response = new ArrayList<>();

                while (isPortOpen()) {
                    ArrayList<Integer> newMessage;

                    try {
                        newMessage = port.readAll();
                    } catch (PortCommsIOException e) {
                        Timber.w(e, "Port Exception");
                        // An I/O error does not end the loop; only the port closing does.
                        continue;
                    }

                    if (newMessage == null) {
                        Timber.i("Read Failed");
                        continue;
                    }

                    if (newMessage.size() == 0) {
                        Timber.i("Read Failed");
                        continue;
                    }

                    response.addAll(newMessage);

                    // A single read may hold several frames, so extraction repeats until no
                    // complete frame is left.
                    while (response.size() > 0 && isPortOpen()) {
                        ArrayList<Integer> validated = extractMessage(response);

                        if (null == validated || validated.size() == 0) {
                            break;
                        }

                        TransportVerdict verdict = classify(validated);
                        // The extracted frame is dropped from the front of the buffer before
                        // dispatch, so a packet is never delivered twice.
                        response = new ArrayList<>(response.subList(validated.size(), response.size()));

                        TransportVerdict.Type type = verdict.getType();

                        if (TransportVerdict.Type.Discard != type) {
                            // making sure we still want to wait for response.
                            if (awaitingResponse && type == TransportVerdict.Type.Response) {
                                synchronized (responseLock) {
                                    // The reference is replaced rather than copied, so
                                    // sendSynchronous returns the verdict's own list.
                                    Transport.this.response = verdict.getNumbers();
                                    awaitingResponse = false;
                                    responseLock.notify();
                                }
                            } else {
                                /* Deliver as unsolicited response. */
                                Transport.this.handleMessage(verdict.getNumbers());
                            }
                        }
                    }
                }
                Timber.i("Read Thread exiting.");
            } catch (Exception e) {
                Timber.wtf(e);
                // Rethrown after logging so the failure still ends the thread visibly.
                throw e;
            }
        }
    }


    /**
     * Thread that writes requests to the port.
     */
    class WriteThread implements Runnable {
        @Override
        public void run() {
            try {
                // The writer runs at background priority, which is below the callers that queue
                // work.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Thread.currentThread().setName("Transport - [SynchronousWriteThread]");
                Timber.i("Running Write Thread");

                while (isPortOpen()) {
                    try {
                        // take() blocks until work is queued; interrupting it from close() is the
                        // usual way this loop ends.
                        byte[] task = outgoingQueue.take();
                        port.write(task);
                    } catch (BluetoothIOException e) {
                        Timber.w(e);
                    }
                }

                Timber.i("Synchronous Write Thread exiting.");
            } catch (InterruptedException e) {
                Timber.w(e);
            } catch (Exception e) {
                Timber.wtf(e);
                throw e;
            }
            Timber.i("Exiting Transport Write");
        }
    }


}
