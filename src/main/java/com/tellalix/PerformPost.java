/*
 * Sends an HTTPS POST whose body is the text OK, carrying the terminal ID, transaction GUID and
 * operation token headers, and reports whether the server replies with exactly OK. The caller
 * supplies the starting m_kevlarState. call moves it to ResponseNotificationSent before writing
 * and to ResponseNotificationComplete only on an OK reply. Transport failures and non-200 statuses
 * throw CardEaseXMLCommunicationException.
 */
package com.tellalix;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

// ============================================================================
// Class PerformPost
// ============================================================================

class PerformPost extends CardEaseCallable {

	private String m_operationToken;
	private URL m_url;
	private int m_timeout;

	PerformPost(URL url, int timeout, XMLEncoding encoding, RequestInfo requestInfo,
			KevlarState kevlarState, String operationToken) {

		super(encoding, requestInfo);

		// Seeds the inherited state with the caller's value, so a failure before the write leaves
		// that value unchanged.
		m_kevlarState = kevlarState;
		m_operationToken = operationToken;
		m_url = url;
		m_timeout = timeout;
	}

	public Boolean call() throws CardEaseXMLCommunicationException  {

		HttpsURLConnection con = getHttpsURLConnection(m_url, m_timeout, true);

		try {
			con.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", e);
		}

		// m_requestInfo is read here without a null check, so it must be non-null.
		if (m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0) {

			con.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
		}

		if (m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0) {

			con.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
		}

		if (m_operationToken != null && m_operationToken.length() > 0) {

			con.setRequestProperty("CardEaseV2-OperationToken", m_operationToken);
		}

		// Send the acknowledgement to the stream

		m_kevlarState = KevlarState.ResponseNotificationSent;

		try {

			// The body is the two UTF-8 bytes of OK, and it must be written before
			// getResponseCode, which completes the request.
			con.getOutputStream().write("OK".getBytes("UTF-8"));

		} catch (IOException e) {

			throw new CardEaseXMLCommunicationException(
					"Unable to send HTTP request"
			);
		}

		String response;

		try {

			int responseCode = con.getResponseCode();
			
			if (responseCode != 200) {
			
				throw new CardEaseXMLCommunicationException(
						"Unexpected HTTP response: " + responseCode
				);
			}
			
			// Reads the body in chunks of up to 1024 bytes into a ByteList until read signals the
			// end of the stream, then decodes it with the platform default charset.
			byte[] buffer = new byte[1024];
            ByteList buf = new ByteList();
            InputStream stream = con.getInputStream();
            int bytesRead;
            
            while ((bytesRead = stream.read(buffer, 0, 1024)) > 0) {
            
            	buf.add(buffer, 0, bytesRead);
            }
            
            stream.close();
            
            response = new String(buf.toArray());

		} catch (IOException e) {

			throw new CardEaseXMLCommunicationException(
					"Unable to read HTTP response",
					e
			);
		}

		// The comparison is exact and case-sensitive, so "ok", or OK followed by a newline,
		// returns false and leaves the state at ResponseNotificationSent.
		if (response.equals("OK")) {

			m_kevlarState = KevlarState.ResponseNotificationComplete;

			return true;
		}

		return false;
	}
}
