/*
 * Parses the address once, at construction, so a bad string fails there as
 * CardEaseXMLCommunicationException with the MalformedURLException as its cause. The timeout is
 * stored as given, zero or negative included.
 */
package com.tellalix;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A gateway address and the read timeout, in milliseconds, of requests sent to it.
 */
public class ServerURL {

	private final URL m_url;
	private final int m_timeout;

	public ServerURL(String url, int timeout) throws CardEaseXMLCommunicationException {
		try {
			m_url = new URL(url);
		} catch (MalformedURLException e) {
			throw new CardEaseXMLCommunicationException("Specified URL is malformed", e);
		}
		m_timeout = timeout;
	}

	public URL getURL() {
		return m_url;
	}

	public int getTimeout() {
		return m_timeout;
	}
}
