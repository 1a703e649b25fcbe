/*
 * TCP form of SocketComms: the constructor resolves the host once, and initialise connects a
 * socket to it and calls open() only once connected, turning failures into PaymentDeviceException
 * codes.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class TcpConnection extends SocketComms {
    private int port;
    private InetAddress address;

    TcpConnection(String ipAddress, int port, StatusListener listener) throws PaymentDeviceException {
        super(listener);

        this.port = port;

        try {
            // A numeric IP is parsed without a lookup, and a host name is resolved here, so an
            // unknown host fails at construction with InvalidAddress.
            address = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException ex) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidAddress);
        }
    }

    @Override
    void initialise() throws PaymentDeviceException {
        try {
            // Blocks until connected or refused; no timeout is set, so the operating system
            // decides how long.
            socket = new Socket(address, port);
            socket.setKeepAlive(true);

            if (socket.isConnected()) {
                open();
            } else {
                socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();

            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
    }
}
