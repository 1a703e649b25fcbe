/*
 * Wraps the platform's default SSL socket factory. Every createSocket overload delegates to the
 * wrapped factory and passes the result through enableTLS. The cipher-suite queries are answered
 * by the wrapped factory unchanged. That factory is taken once, in the constructor, which throws
 * NoSuchAlgorithmException if the default context cannot be obtained.
 */
package com.tellalix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the gateway connections. It builds on the default SSLContext, so the
 * platform's trust settings (e.g. javax.net.ssl.trustStore) decide which servers are trusted, and
 * it allows only TLS 1.2 and later on every socket it makes.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	/**
	 * The allowed protocol names; enableTLS keeps only those that the socket also supports.
	 */
	private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

	private final SSLSocketFactory m_factory;

	public TLSSocketFactory() throws NoSuchAlgorithmException {
		m_factory = SSLContext.getDefault().getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return m_factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return m_factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTLS(m_factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTLS(m_factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(m_factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(m_factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(m_factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(m_factory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Keeps the supported protocols in the socket's own order: e.g. supported TLSv1, TLSv1.1,
	 * TLSv1.2 and TLSv1.3 gives TLSv1.2 and TLSv1.3. A socket that supports neither is left with
	 * no protocol enabled. A socket that is not an SSLSocket is returned untouched.
	 */
	private Socket enableTLS(Socket socket) {
		if (socket instanceof SSLSocket) {
			List<String> enabled = new ArrayList<String>();
			for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
				if (PROTOCOLS.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			((SSLSocket) socket).setEnabledProtocols(enabled.toArray(new String[0]));
		}
		return socket;
	}
}
