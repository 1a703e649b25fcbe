/*
 * Base for Callable tasks that talk to a server over HTTPS. Subclasses get a prepared connection
 * from getHttpsURLConnection, which sets the timeouts and a content type taken from the XML
 * encoding. When output is requested it also turns on chunked streaming, and it attaches one TLS
 * socket factory shared by all instances. Any failure to open or set up the connection surfaces as
 * CardEaseXMLCommunicationException.
 */
package com.tellalix;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

// Package Internal Class

abstract class CardEaseCallable<V>
	implements Callable<V>
{
	//
	// Class Variables
	//
	private static TLSSocketFactory m_socketFactory;
	
	//
	// Instance Variables
	//
	protected KevlarState		m_kevlarState = KevlarState.None;
	protected XMLEncoding		m_xmlEncoding;
	protected RequestInfo		m_requestInfo;

	// Constructor
	CardEaseCallable(final XMLEncoding xmlEncoding, final RequestInfo info)
	{
		m_xmlEncoding = xmlEncoding;
		m_requestInfo = info;
	}
	
	// Helper Methods
	HttpsURLConnection getHttpsURLConnection(final ServerURL url)
		throws CardEaseXMLCommunicationException
	{
		// Takes the read timeout from the ServerURL and always enables output so a request body
		// can be written.
		return getHttpsURLConnection(url.getURL(), url.getTimeout(), true);
	}
	
	HttpsURLConnection getHttpsURLConnection(final URL url, final int readTimeout, final Boolean doOutput)
		throws CardEaseXMLCommunicationException
	{
		try
		{
			URLConnection connection = url.openConnection();
		
			// Only an HttpsURLConnection passes this check, so a plain http URL is rejected here.
			if (!(connection instanceof HttpsURLConnection))
				throw new CardEaseXMLCommunicationException("Specified URL is not a HTTP/HTTPS URL");
			
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			
			// The connect timeout is fixed at 10000 ms; only the read timeout comes from the
			// caller.
			httpsConnection.setConnectTimeout(10000);
			httpsConnection.setReadTimeout(readTimeout);
			
			// If needed, configure the https connection for streaming data to the server
			if (doOutput)
				httpsConnection.setDoOutput(doOutput);
			
			if (m_xmlEncoding == XMLEncoding.UTF_8)
				httpsConnection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");
			else if (m_xmlEncoding == XMLEncoding.UTF_16)
				httpsConnection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-16");
			else if (m_xmlEncoding == XMLEncoding.US_ASCII)
				httpsConnection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=us-ascii");
			
			// Again, if needed, the following two lines will setup dynamic streaming with the server
			if (doOutput)
			{
				// A chunk length of 0 makes the library use its default chunk size, so the body
				// need not be buffered to learn its length first.
				httpsConnection.setChunkedStreamingMode(0);
				httpsConnection.setRequestProperty("connection", "close");
			}
			
			try
			{	
				// Created on first use, then reused by every later connection from any subclass
				// instance.
				if (m_socketFactory == null)
					m_socketFactory = new TLSSocketFactory();
				
				httpsConnection.setSSLSocketFactory(m_socketFactory);
			}
			catch (Exception e)
			{
				throw new CardEaseXMLCommunicationException("Error setting SSL Sockets", e);
			}
			
			return httpsConnection;
		}
		catch (MalformedURLException e)
		{
			throw new CardEaseXMLCommunicationException("Specified URL is malformed", e);
		}
		catch (IOException e)
		{
			throw new CardEaseXMLCommunicationException("Specified URL cannot be opened", e);
		}
	}
	
	// Getter Methods
	KevlarState getKevlarState()
	{
		return m_kevlarState;
	}
}
