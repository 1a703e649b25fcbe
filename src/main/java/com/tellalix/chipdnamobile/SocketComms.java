/*
 * Moves bytes between a socket and the inherited buffer. Incoming data goes in on a background
 * thread, and the read methods take it out of buffer without touching the socket. Writes go
 * straight to the socket's output stream under the object lock. The open flag ties the two sides
 * together: open() sets it, close() clears it, write() checks it, and the reader thread reads it
 * to tell a local close from a lost link, so only a lost link reports onReady().
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A port over a connected TCP socket. The subclass creates the socket and calls open(), which
 * starts a thread that queues every received byte in the read buffer and tells the listener
 * onStateChanged(true). When the peer closes the link or a read fails, the port closes and the
 * listener gets onReady(), as UsbPort does after a read error.
 */
abstract class SocketComms extends AbstractPortChannel {
    /**
     * The subclass must set and connect this before calling open(), which reads its streams
     * without a null check.
     */
    protected Socket socket;
    /**
     * volatile because it is written on the caller's thread and read by the reader thread and by
     * write().
     */
    private volatile boolean open;
    private OutputStream output;

    SocketComms(StatusListener listener) {
        super(listener);
    }

    void open() throws IOException {
        // Both streams are fetched before open is set, so if either throws IOException the port
        // stays closed and no thread starts.
        final InputStream input = socket.getInputStream();
        output = socket.getOutputStream();
        open = true;

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read hands the buffer at most 512 bytes, and only as many as were actually
                // read.
                byte[] data = new byte[512];

                try {
                    int count;

                    // read returns -1 when the peer closes its side. A socket closed by close()
                    // instead makes the blocked read throw, which lands in the catch below.
                    while ((count = input.read(data)) != -1) {
                        buffer.addBytes(data, count);
                    }
                } catch (IOException ex) {
                    // The link is gone; handled below as a closed peer.
                }

                // After a local close() the flag is already false, so the thread just ends. Only a
                // link that drops while the port is open gets closed here and sends onReady().
                if (open) {
                    close();

                    if (listener != null) {
                        listener.onReady();
                    }
                }
            }
        });
        // Daemon, so a thread left blocked in read does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();

        if (listener != null) {
            // Sent after the thread has started, so bytes may already be queued by the time the
            // listener hears that the port is open.
            listener.onStateChanged(true);
        }
    }

    @Override
    void close() {
        // Cleared before the socket is closed, so the reader thread, whose read fails as a result,
        // sees a local close and skips onReady().
        open = false;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            // Already closed
        }

        buffer.wake();
    }

    @Override
    boolean isOpen() {
        return open;
    }

    @Override
    ArrayList<Integer> readAll() throws PortCommsIOException {
        return buffer.takeAll();
    }

    @Override
    int readByteTimeout(int timeout) throws PortCommsIOException {
        return buffer.takeByte(timeout);
    }

    @Override
    int readByte() throws PortCommsIOException {
        return buffer.takeByteWait();
    }

    @Override
    void write(byte[] bytes) throws PortCommsIOException {
        write(bytes, 0, bytes.length);
    }

    @Override
    void write(byte[] bytes, int length) throws PortCommsIOException {
        write(bytes, 0, length);
    }

    @Override
    synchronized void write(byte[] bytes, int offset, int length) throws PortCommsIOException {
        // A write after close(), or before open(), fails here rather than on a closed or missing
        // stream.
        if (!open) {
            throw new PortCommsIOException();
        }

        try {
            output.write(bytes, offset, length);
            output.flush();
        } catch (IOException ex) {
            throw new PortCommsIOException();
        }
    }

    @Override
    void writeByte(int value) throws PortCommsIOException {
        // Only the low eight bits are sent, so 0x1FF is written as 0xFF.
        write(new byte[] {(byte) value});
    }
}
