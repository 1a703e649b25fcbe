/*
 * Provides a byte port over a USB device's bulk endpoints. If USB permission is already held, the
 * device opens at once; otherwise a one-shot receiver waits for the permission broadcast.
 * openDevice runs on a new thread, claims the interfaces, picks the bulk IN and OUT endpoints and
 * starts readLoop. readLoop fills the inherited buffer that every read method takes from, and
 * writes go out in transfers of at most 64 bytes. The port counts as open only while the
 * connection and both endpoints are set, and close resets all of them.
 */
package com.tellalix.chipdnamobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

import timber.log.Timber;

class UsbPort extends AbstractPortChannel {

    private static final int MAX_PACKET_SIZE = 64;

    private static final String ACTION_USB_PERMISSION = "com.tellalix.cem.USB_PERMISSION";

    private UsbManager usbManager;
    private Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    private volatile boolean reading;

    UsbPort(UsbDevice device, Context context, StatusListener listener) throws PaymentDeviceException {
        super(listener);

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.context = context;

        // Without the USB service, construction fails before any receiver is registered.
        if (usbManager == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        if (usbManager.hasPermission(device)) {
            openDevice(device);
        } else {
            BroadcastReceiver usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context intentContext, Intent intent) {
                    String action = intent.getAction();

                    if (ACTION_USB_PERMISSION.equals(action)) {
                        // Both a denial and a grant without a device report a closed state; the
                        // receiver unregisters itself after the first permission broadcast either
                        // way.
                        synchronized (this) {
                            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (usbDevice != null) {
                                    openDevice(usbDevice);
                                } else if (UsbPort.this.listener != null) {
                                    UsbPort.this.listener.onStateChanged(false);
                                }
                            } else if (UsbPort.this.listener != null) {
                                UsbPort.this.listener.onStateChanged(false);
                            }

                            UsbPort.this.context.unregisterReceiver(this);
                        }
                    }
                }
            };

            this.context.registerReceiver(usbReceiver, filter);
            // The requested permission result arrives as the ACTION_USB_PERMISSION broadcast
            // handled above.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    @Override
    synchronized boolean isOpen() {
        // Synchronized with close(), so the port never looks open while fields are being reset.
        return connection != null && inEndpoint != null && outEndpoint != null;
    }

    @Override
    int readByte() throws PortCommsIOException {
        // Read methods never touch USB; they take bytes that readLoop has already put into the
        // buffer.
        return buffer.takeByteWait();
    }

    @Override
    ArrayList<Integer> readAll() throws PortCommsIOException {
        return buffer.takeAll();
    }

    @Override
    int readByteTimeout(int msTimeout) throws PortCommsIOException {
        return buffer.takeByte(msTimeout);
    }

    @Override
    void writeByte(int value) throws PortCommsIOException {
        // Writes on a closed port do nothing and raise no error.
        if (isOpen()) {
            byte[] buffer = {(byte) value};
            write(buffer);
        }
    }

    @Override
    void write(byte[] data) throws PortCommsIOException {
        if (isOpen()) {
            write(data, 0, data.length);
        }
    }

    @Override
    void write(byte[] data, int byteCount) throws PortCommsIOException {
        if (isOpen()) {
            write(data, 0, byteCount);
        }
    }

    /**
     * The third argument is an exclusive end index; write(data, byteCount) passes the count as the
     * end, so it sends data[0..byteCount).
     */
    @Override
    void write(byte[] data, int startIndex, int endIndex) throws PortCommsIOException {
        if (!isOpen()) {
            return;
        }

        int offset = startIndex;

        while (offset < endIndex) {

            byte[] writeBuffer = new byte[endIndex - offset];
            System.arraycopy(data, offset, writeBuffer, 0, writeBuffer.length);

            // bulkWrite either sends the whole copy or throws, so this loop normally runs once.
            int written = bulkWrite(writeBuffer);
            offset += written;
        }
    }

    int bulkWrite(byte[] data) throws PortCommsIOException {
        int written = 0;
        while (written < data.length) {
            // Splits into transfers of at most 64 bytes, e.g. 150 bytes go as 64, 64 and 22;
            // timeout 0 waits with no limit.
            int packetLength = (data.length - written < MAX_PACKET_SIZE) ? data.length - written : MAX_PACKET_SIZE;
            byte[] bytes = new byte[packetLength];
            System.arraycopy(data, written, bytes, 0, bytes.length);
            int result = connection.bulkTransfer(outEndpoint, bytes, packetLength, 0);

            // -1 from bulkTransfer becomes PortCommsIOException, and any other count advances the
            // offset, so a partial transfer is continued.
            if (result == -1) {
                throw new PortCommsIOException();
            }

            written += result;
        }

        return written;
    }

    @Override
    synchronized void close() {
        if (!isOpen()) {
            return;
        }

        // readLoop exits once its current transfer returns.
        reading = false;

        for (int index = 0; index < device.getInterfaceCount(); ++index) {
            UsbInterface usbInterface = device.getInterface(index);
            connection.releaseInterface(usbInterface);
        }

        connection.close();

        device = null;
        connection = null;
        inEndpoint = null;
        outEndpoint = null;

        // Bytes already buffered are dropped so they cannot be read after the port reopens.
        buffer.clear();
    }

    private void handleError() {
        if (isOpen()) {
            close();

            if (listener != null) {
                listener.onReady();
            }
        }
    }

    /**
     * Open connection with a device. Set up endpoints for write and read.
     */
    private void openDevice(final UsbDevice device) {
        // The device is stored before the thread starts; the thread reads it from the field.
        this.device = device;

        new Thread(new Runnable() {
            @Override
            public void run() {
            try {
                if (null != usbManager) {
                    connection = usbManager.openDevice(UsbPort.this.device);

                    for (int index = 0; connection != null && index < UsbPort.this.device.getInterfaceCount(); ++index) {
                        UsbInterface usbInterface = UsbPort.this.device.getInterface(index);

                        // The claim forces the kernel driver off the interface; a failed claim
                        // stops the scan.
                        if (!connection.claimInterface(usbInterface, true)) {
                            close();
                            break;
                        }

                        // Only interfaces with more than one endpoint are scanned; a later bulk
                        // endpoint of the same direction replaces an earlier one.
                        if (usbInterface.getEndpointCount() > 1) {
                            for (int endPointIndex = 0; endPointIndex < usbInterface.getEndpointCount(); ++endPointIndex) {
                                UsbEndpoint endpoint = usbInterface.getEndpoint(endPointIndex);

                                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                        inEndpoint = endpoint;
                                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        outEndpoint = endpoint;
                                    }
                                }
                            }
                        }
                    }
                }

                // The read thread starts only when both directions were found.
                if (isOpen()) {
                    reading = true;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                readLoop();
                            } catch (Exception e) {
                                Timber.wtf(e);
                                throw e;
                            }
                        }
                    }).start();
                }

                // The listener hears the outcome whether or not the device opened.
                if (listener != null) {
                    listener.onStateChanged(isOpen());
                }
            } catch (Exception e) {
                Timber.wtf(e);
                throw e;
            }
            }
        }).start();
    }

    private void readLoop() {
        while (reading) {
            byte[] data = new byte[512];

            // Each transfer reads up to 512 bytes and only the returned count is added to the
            // buffer; -1 closes the port through handleError.
            int check = connection.bulkTransfer(inEndpoint, data, data.length, 0);

            if (check == -1) {
                handleError();
            } else {
                buffer.addBytes(data, check);
            }
        }
    }

}
