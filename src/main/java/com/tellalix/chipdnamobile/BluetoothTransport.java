/*
 * Opens an RFCOMM socket to a bonded reader on a connect thread, then runs a read thread that
 * copies incoming bytes into the inherited buffer. readByte, readByteTimeout and readAll take
 * their bytes from that buffer. Writes go straight to the socket's output stream and are flushed.
 * The caller's thread, the connect thread and the read thread share state: socket is set and
 * closed under the object's lock. The volatile open and closed flags decide whether the end of a
 * socket counts as a lost link, which is reported through the listener, or as a local close() of
 * an open connection, which reports nothing.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Byte channel to a bonded Bluetooth reader over an RFCOMM (serial port profile) socket.
 * <p>
 * The constructor starts connecting on its own thread. The listener hears onStateChanged(true)
 * once the socket is open, onStateChanged(false) if it cannot be opened, and onReady() when an
 * open connection is lost (the same use UsbPort makes of it).
 */
class BluetoothTransport extends AbstractPortChannel {
    /* Serial port profile service. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String deviceName;
    /**
     * Guarded by this object's lock, and still set after it has been closed.
     */
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * True only from a successful connect until close() or a lost link; readLoop keeps running
     * while it holds.
     */
    private volatile boolean open;
    /**
     * Set once by close() and never cleared. connect() checks it after the socket opens, so a
     * close() made during connecting wins.
     */
    private volatile boolean closed;

    /**
     * @param deviceName the reader's Bluetooth name (as DeviceIdentifier knows it) or its address
     */
    BluetoothTransport(String deviceName, StatusListener listener) {
        super(listener);
        this.deviceName = deviceName;
        // The constructor returns at once, and the outcome arrives later through the listener, on
        // the connect thread.
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, "BluetoothTransport - connect");
        connectThread.start();
    }

    /**
     * The bonded device with the given name, or with the given address.
     */
    static BluetoothDevice findBondedDevice(BluetoothAdapter adapter, String deviceName) {
        if (adapter == null || deviceName == null) {
            return null;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        // A null set is treated as having no bonded devices, so the method returns null.
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                // The name match is exact, while the address match ignores case, e.g.
                // "aa:bb:cc:dd:ee:ff" finds "AA:BB:CC:DD:EE:FF". The first device in the set's
                // iteration order that matches either way wins.
                if (deviceName.equals(device.getName()) || deviceName.equalsIgnoreCase(device.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    private void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, Bluetooth switched off, or no bonded match all end the same way:
        // onStateChanged(false) is sent and no thread is started.
        BluetoothDevice device = (adapter != null && adapter.isEnabled()) ? findBondedDevice(adapter, deviceName) : null;
        if (device == null) {
            Timber.w("Bluetooth device %s is not bonded or Bluetooth is off", deviceName);
            listener.onStateChanged(false);
            return;
        }

        try {
            // An active discovery scan slows a connection attempt, so it is stopped first.
            adapter.cancelDiscovery();
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Stored under the lock before connect() blocks, so that close() on another thread can
            // close the socket and end the wait.
            synchronized (this) {
                socket = s;
            }
            s.connect();
            // If close() ran while connecting, the IOException goes to the catch below, which
            // closes the socket and sends onStateChanged(false).
            synchronized (this) {
                if (closed) {
                    throw new IOException("closed while connecting");
                }
                input = s.getInputStream();
                output = s.getOutputStream();
                open = true;
            }
        } catch (IOException | SecurityException e) {
            Timber.w(e, "Bluetooth connect to %s failed", deviceName);
            closeSocket();
            listener.onStateChanged(false);
            return;
        }

        // The read thread starts before onStateChanged(true), so bytes the reader sends straight
        // away are already being buffered.
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "BluetoothTransport - read");
        readThread.start();

        listener.onStateChanged(true);
    }

    /**
     * Moves incoming bytes into the read buffer until the socket ends.
     */
    private void readLoop() {
        // Each read takes up to 1024 bytes, and only the count actually read is appended to the
        // buffer.
        byte[] chunk = new byte[1024];
        try {
            while (open) {
                int count = input.read(chunk);
                // -1 means the stream has ended.
                if (count < 0) {
                    break;
                }
                if (count > 0) {
                    buffer.addBytes(chunk, count);
                }
            }
        } catch (IOException e) {
            Timber.i("Bluetooth read ended: %s", e.getMessage());
        }

        // Lost without close(): the link has dropped.
        if (open) {
            open = false;
            // This is the only place the transport reports a loss; onReady is sent after the
            // buffer has been cancelled.
            closeSocket();
            buffer.cancel();
            listener.onReady();
        }
    }

    @Override
    boolean isOpen() {
        return open;
    }

    @Override
    void close() {
        // The flags are set before the socket is closed, so the read thread, woken by the close,
        // finds open false and does not report a lost link.
        closed = true;
        open = false;
        closeSocket();
        buffer.cancel();
    }

    /**
     * Synchronized with the assignment in connect(). Closing an already closed socket is
     * tolerated, and any errors are only logged.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Timber.w(e);
            }
        }
    }

    @Override
    ArrayList<Integer> readAll() throws PortCommsIOException {
        // The read methods work only on the buffer and do not check open.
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
    void write(byte[] bytes) throws BluetoothIOException {
        write(bytes, 0, bytes.length);
    }

    @Override
    void write(byte[] bytes, int length) throws BluetoothIOException {
        write(bytes, 0, length);
    }

    @Override
    void write(byte[] bytes, int offset, int length) throws BluetoothIOException {
        // Read once into a local, so that the null check and the write use the same stream.
        OutputStream out = output;
        // Before the connection opens, after close(), or after a lost link, writes throw
        // BluetoothIOException.
        if (!open || out == null) {
            throw new BluetoothIOException();
        }
        try {
            out.write(bytes, offset, length);
            // Flushed on every write so the bytes are sent at once.
            out.flush();
        } catch (IOException e) {
            throw new BluetoothIOException();
        }
    }

    @Override
    void writeByte(int value) throws BluetoothIOException {
        // Only the low 8 bits are kept, e.g. 0x1FF is sent as 0xFF.
        write(new byte[]{(byte) value}, 0, 1);
    }
}
