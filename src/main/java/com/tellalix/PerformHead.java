/*
 * Sends an HTTPS HEAD request and reads an operation token and GUID from the response headers,
 * returning them as an OperationResponse. It adds the terminal ID and transaction GUID headers
 * when present. It moves the inherited m_kevlarState to TokenRequestSent before waiting and to
 * TokenRequestComplete only after both headers are found. A failure after that first state change
 * throws CardEaseXMLCommunicationException and leaves the state at TokenRequestSent.
 */
package com.tellalix;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

// ============================================================================
// Class PerformHead
// ============================================================================

class PerformHead extends CardEaseCallable {

	private URL m_url;
	private int m_timeout;

	public PerformHead(URL url, int timeout, RequestInfo requestInfo, XMLEncoding encoding) {

		super(encoding, requestInfo);

		m_url = url;
		m_timeout = timeout;
	}

	public OperationResponse call() throws CardEaseXMLCommunicationException {

		HttpsURLConnection con = getHttpsURLConnection(m_url, m_timeout, false);

		try {
			con.setRequestMethod("HEAD");
		} catch (ProtocolException e) {
			throw new CardEaseXMLCommunicationException("Unknown protocol", e);
		}

		// requestInfo may be null here, and each header is added only when its value is non-null
		// and non-empty.
		if (m_requestInfo != null) {

			if (m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0) {

				con.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
			}

			if (m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0) {

				con.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
			}
		}

		// Wait for the response back from the processing gateway

		m_kevlarState = KevlarState.TokenRequestSent;

		// getResponseCode performs the request; the input stream is closed and the connection
		// released before the status is checked.
		try {

			int responseCode = con.getResponseCode();

			con.getInputStream().close();
			con.disconnect();

			if (responseCode != 200) {

				throw new CardEaseXMLCommunicationException(
						"Unexpected HTTP response: " + responseCode
				);
			}

		} catch (UnknownHostException e) {

			// This catch must come before the IOException one because UnknownHostException is a
			// subclass of IOException; in the other order the compiler rejects this clause as
			// unreachable.
			throw new CardEaseXMLCommunicationException(
					"Unable to connect to host",
					e
			);

		} catch (IOException e) {

			throw new CardEaseXMLCommunicationException(
					"Unable to retrieve HTTP response code",
					e
			);
		}

		// The GUID is required as well as the token, so a 200 response lacking either still fails.
		String serverToken = con.getHeaderField("CardEaseV2-OperationToken");
		String transactionGuid = con.getHeaderField("CardEaseV2-OperationGUID");

		// Check the participant has returned a token

		if (serverToken == null || serverToken.length() == 0 || transactionGuid == null || transactionGuid.length() == 0) {

			throw new CardEaseXMLCommunicationException(
					"Unable to retrieve server token"
			);
		}

		m_kevlarState = KevlarState.TokenRequestComplete;

		return new OperationResponse(transactionGuid, serverToken);
	}
}
