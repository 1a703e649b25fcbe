package com.tellalix;

import android.util.Log;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one CardEase XML request over HTTPS and parses the reply, either as a single POST or, in
 * polled mode, as a POST followed by repeated GETs.
 */
class PerformRequest extends CardEaseCallable {

	private ServerURL url;
	private String xmlRequest;
	private URL pullUrl;
	/**
	 * Reliability mode 1 turns on KEVLAR state tracking; combined with transfer mode 1 it selects
	 * polled transfer.
	 */
	private Integer reliabilityMode = 0;
	/**
	 * Used both as the read timeout of each HTTP exchange and as the minimum gap between GETs.
	 */
	private int pullIntervalTimeout;
	private Integer transferMode = 0;
	private String operationToken;
	
	/**
	 * Constructor
	 * 
	 * @param serverUrl
	 */
	PerformRequest(ServerURL serverUrl, String xmlRequest, XMLEncoding xmlEncoding, Integer reliabilityMode, Integer transferMode, KevlarState kevlarState, RequestInfo requestInfo, String operationToken, URL pullUrl, int pullIntervalTimeout) {
		super(xmlEncoding, requestInfo);
		url = serverUrl;
		this.xmlRequest = xmlRequest;
		this.reliabilityMode = reliabilityMode;
		m_kevlarState = kevlarState;
		this.operationToken = operationToken;
		this.transferMode = transferMode;
		this.pullIntervalTimeout = pullIntervalTimeout;
		this.pullUrl = pullUrl;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Response call() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		// Check is valid request
		if (null == xmlRequest) {
			// A null request is rejected before any connection is opened.
			throw new CardEaseXMLRequestException();
		}
		
		HttpsURLConnection connection = getUrlConnection(url.getURL(), url.getTimeout(), true);
		
		// Specify the protocol to be used for the communication
		try {
			connection.setRequestMethod("POST");
		} catch (ProtocolException pe) {
			throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", pe);
		}

		// Check encoding specifed in request
		String encoding;
		// Anything other than UTF-16 or US-ASCII, including null, falls back to UTF-8.
		if ((m_xmlEncoding != XMLEncoding.UTF_8) && (m_xmlEncoding == XMLEncoding.UTF_16)) {
            encoding = "UTF-16";
		} else if ((m_xmlEncoding != XMLEncoding.UTF_8) && (m_xmlEncoding == XMLEncoding.US_ASCII)) {
            encoding = "US-ASCII";
		} else {
            encoding = "UTF-8";
		}

		// Set KEVLAR state to request sent
		if ((reliabilityMode == 1) && (Client.isKevlarMessageType(m_requestInfo.requestType))) {
			// Recorded before sending, so a failure from here on leaves the state showing the
			// request may have reached the server.
			m_kevlarState = KevlarState.TransactionRequestSent;
		}
		
		// Send XML
		InputStream inputStream = null;
		
		StringBuilder xmlResponseBuffer;
		
		// Use processor polling to get the response
		if (reliabilityMode == 1 && transferMode == 1 && Client.isKevlarMessageType(m_requestInfo.requestType)) {
			// Keep attempting to get the response until a GET returns it or a timeout occurs
			try {
				// Each exchange waits at most one pull interval, so a slow POST gives way to
				// polling instead of using up the whole timeout.
				connection.setReadTimeout(pullIntervalTimeout);

				// First of all send the request with the original POST
				int responseCode = -1;
				// Failures of the POST are only logged, since the server may still have queued the
				// response for the GETs to collect.
				try {
					OutputStream out = connection.getOutputStream();
					if (null == xmlRequest) {
						throw new CardEaseXMLRequestException();
					}
					out.write(xmlRequest.getBytes(encoding));
					inputStream = connection.getInputStream();
					responseCode = connection.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
					}
				} catch (Exception e) {
					// Ignore exception as a response may still be ready
					if (null != inputStream) {
						Log.d("CardEaseXML", "Exception on post: " + responseCode + ", " + inputStream.available());
					} else {
						Log.d("CardEaseXML", "Exception on post: " + responseCode);
					}
				}
				
				// The overall deadline counts from the end of the POST. For example, a 30000 ms
				// server timeout with a 5000 ms pull interval allows about six GETs.
				long timeWhenReady = System.currentTimeMillis();
				long overallTimeout = timeWhenReady + (long)url.getTimeout();
				long getTime = 0;
				int contentLength = -1;
				Exception getException = null;
				if (null != connection && null != inputStream) {
					// If the POST already returned content, the loop below is skipped and that
					// response is read.
					contentLength = connection.getContentLength();
				}
				// Now keep sending a GET until the response is ready or a timeout occurs
				while (timeWhenReady < overallTimeout && contentLength < 1) {
					// Sleeps until one pull interval has passed since the previous GET; the first
					// pass does not wait, because getTime starts at 0.
					if (timeWhenReady < (getTime + (long)pullIntervalTimeout)) {
						// Not ready to send the next GET
						try {
							Thread.sleep(getTime + (long)pullIntervalTimeout - timeWhenReady);
						} catch (InterruptedException e) {
							// Ignore
						}
					}
					
					try {
						// Each GET uses a fresh connection, so no leftover state from a failed
						// exchange carries over.
						connection = getUrlConnection(pullUrl, pullIntervalTimeout, false);
						connection.setRequestMethod("GET");
	
						responseCode = connection.getResponseCode();
						inputStream = connection.getInputStream();
						if (inputStream != null) {
							contentLength  = connection.getContentLength();
						}

						getException = null;
						// Keep polling only while the GET succeeds without content
						if (responseCode != HttpURLConnection.HTTP_OK || null == inputStream || contentLength > 0) {
							// Stops on a non-OK code or on content; only an empty OK reply keeps
							// the polling going.
							break;
						}
					} catch (Exception e) {
						getException = e;
						try {
							// A short pause keeps a quickly failing GET from spinning until the
							// next interval check.
							Thread.sleep(10);
						} catch (InterruptedException ie) {
							Log.d("CardEaseXML", "Interrupted when waiting to resending GET");
						}
					} finally {
						timeWhenReady = System.currentTimeMillis();
						getTime = timeWhenReady;
						// A connection that carried content stays open so its stream can still be
						// read after the loop.
						if (contentLength < 1) {
							// Waiting for content, so release this GET
							if (null != inputStream) {
								inputStream.close();
							}
							connection.disconnect();
						}
					}
				}
				
				// Succeeds only if the last GET raised nothing and returned a body; a timeout with
				// no exception gets a null cause.
				if (getException == null && contentLength >= 1) {
					xmlResponseBuffer = new StringBuilder(getResponse(inputStream));
					connection.disconnect();
				} else {
					throw new CardEaseXMLCommunicationException("Unable to read HTTP response", getException);
				}
				
			} catch (IOException ioe) {
				throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", ioe);
			}
		} else {
			try {
				final OutputStream out = connection.getOutputStream();
				if (null == xmlRequest) {
					throw new CardEaseXMLRequestException();
				}
				out.write(xmlRequest.getBytes(encoding));
				
			//Fail fast on unknown host
			} catch (UnknownHostException uke) {
				// In reliability mode the cause is kept; otherwise a plain message is thrown
				// without it.
				if (reliabilityMode == 1) {
					throw new CardEaseXMLCommunicationException("Unable to send request", uke);
				} else {
					throw new CardEaseXMLCommunicationException("Unable to connect to host");
				}

			} catch (IOException ioe) {
				throw new CardEaseXMLCommunicationException("Unable to send request", ioe);
			}
			
			try {
				// Parse response
				int responseCode = connection.getResponseCode();

				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
				}
			} catch (IOException ioe) {
				throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", ioe);
			}

			// Read response XML
			try {
				xmlResponseBuffer = new StringBuilder(getResponse(connection.getInputStream()));
			} catch (IOException ioe) {
				throw new CardEaseXMLCommunicationException("Unable to read HTTP response", ioe);
			}
			
			// Close connection
			connection.disconnect();
		}
		
		// An empty body is treated as a communication failure rather than handed to the parser.
		if (xmlResponseBuffer == null || xmlResponseBuffer.length() == 0) {
			throw new CardEaseXMLCommunicationException("Unable to retrieve server response");
		}

		// Parse response XML
		Response response;
		try {
			response = new Response();
			response.parseResponseXML(xmlResponseBuffer.toString());
		} catch (CardEaseXMLResponseException cerxe) {
			throw cerxe;
		}

		// Set KEVLAR state to response received
		if ((reliabilityMode == 1) && (Client.isKevlarMessageType(m_requestInfo.requestType))) {
			// Set only after successful parsing, so a parse error leaves the state at
			// TransactionRequestSent.
			m_kevlarState = KevlarState.TranasctionResponseReceived;
		}
		
		return response;
	}

	/**
	 * Reads a response from an input stream. Also closes the stream.
	 * 
	 * @param inputStream The stream to read the response from
	 * @throws CardEaseXMLCommunicationException 
	 * @throws IOException 
	 */
	private String getResponse(final InputStream inputStream) throws CardEaseXMLCommunicationException, IOException {
		// Reads until read returns 0 or -1, collecting chunks so responses of any length fit.
		final int RESPONSE_CHUNK_SIZE = 1024;
		final byte[] buffer = new byte[RESPONSE_CHUNK_SIZE];
		int bytesRead;

		// Create byte list to hold bytes read (will dynamically resize)
		final ByteList responseBytes = new ByteList();

		// Read XML chunks (to ensure buffer is big enough) into
		// byte list
		while ((bytesRead = inputStream.read(buffer, 0,
		                                        RESPONSE_CHUNK_SIZE)) > 0) {
			responseBytes.add(buffer, 0, bytesRead);
		}

		// Close the input stream
		inputStream.close();

		// Return succesfully
		return new String(responseBytes.toArray());
	}
	
	/**
	 * Create an HTTPS connection with the CardEase request headers set.
	 * 
	 * @param serverUrl The URL to connect to
	 * @param timeout The connection timeout
	 * @param setSendType Whether the connection is used to send the request
	 * @return The configured connection
	 * @throws CardEaseXMLCommunicationException
	 */
	private HttpsURLConnection getUrlConnection(URL serverUrl, int timeout, Boolean setSendType) throws CardEaseXMLCommunicationException {
		// Headers are added only for non-empty values, so empty strings are never sent.
		HttpsURLConnection connection = getHttpsURLConnection(serverUrl, timeout, setSendType);
		if (m_requestInfo != null) {
			if (m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0) {
				connection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
			}
			if (m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0) {
				connection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
			}
		}
		if (operationToken != null && operationToken.length() > 0) {
			connection.setRequestProperty("CardEaseV2-OperationToken", operationToken);
		}
		if (reliabilityMode == 1 && transferMode == 1) {
			connection.setRequestProperty("CardEaseV2-TransferMode", "polled");
			connection.setRequestProperty("CardEaseV2-TransferModePullIntervalTimeout", Integer.toString(pullIntervalTimeout));
			// In polled mode every connection, including the initial POST, gets the pull interval
			// as its read timeout.
			connection.setReadTimeout(pullIntervalTimeout);
		}
		return connection;
	}
}
