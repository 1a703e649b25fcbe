/*
 * Call order: add server URLs, then either set a request and call processRequest(), or pass a
 * Request or XML string directly, then read getResponse. m_request and m_response are shared by
 * these calls, so one Client serves one request at a time. The encryption certificate is used only
 * by saveEncryptedRequestAsString; processRequest always sends the plain XML. Request and response
 * exceptions escape at the first server URL; only communication failures move on to the next.
 */
package com.tellalix;

import com.tellalix.internal.XMLWriter;

import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends a Request (or request XML built earlier) to the gateway over HTTPS and keeps the parsed
 * Response. The server URLs are tried in the order they were added until one answers.
 * <p>
 * Request types that change a transaction use KEVLAR: a HEAD gets an operation token and
 * reference, the request is POSTed with the token, and the response is acknowledged by POSTing
 * "OK". A communication failure then carries the operation reference and the RecoveryAction the
 * stage reached calls for (e.g. Void when an approval may not have been acknowledged).
 */
public class Client {

	private static final String SDK_NAME = "CardEaseXML-Java";
	private static final String SDK_VERSION = "1.0.0";

	/**
	 * Kept in the order added; duplicates are allowed and are simply tried again.
	 */
	private final List<ServerURL> m_serverURLs = new ArrayList<ServerURL>();
	/**
	 * Fixed to UTF-8, both for writing request XML and for every send stage.
	 */
	private final XMLEncoding m_xmlEncoding = XMLEncoding.UTF_8;
	private Request m_request;
	private Response m_response;
	private X509Certificate m_xmlEncryptionCertificate;

	public Client() {
	}

	public static String getCardEaseXMLSDKName() {
		return SDK_NAME;
	}

	public static String getCardEaseXMLSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * The request types RecoveryAction can recover, i.e. those that create or change a
	 * transaction, go through KEVLAR.
	 */
	static boolean isKevlarMessageType(RequestType requestType) {
		// A null type is not KEVLAR, so the request goes as a single plain send.
		if (requestType == null) {
			return false;
		}
		switch (requestType) {
		case Auth:
		case DeferredAuth:
		case Offline:
		case Refund:
		case VoiceReferralNotification:
		case Void:
		case Conf:
		case PartialConfirm:
		case Update:
			return true;
		default:
			return false;
		}
	}

	public void setRequest(Request request) {
		m_request = request;
	}

	/**
	 * The response of the last processRequest, or null if it failed.
	 */
	public Response getResponse() {
		return m_response;
	}

	public void addServerURL(ServerURL serverURL) {
		m_serverURLs.add(serverURL);
	}

	public void addServerURL(String url, int timeout) throws CardEaseXMLCommunicationException {
		addServerURL(new ServerURL(url, timeout));
	}

	public void setXmlEncryptionCertificate(X509Certificate certificate) {
		m_xmlEncryptionCertificate = certificate;
	}

	public boolean isXmlEncryptionAvailable() {
		return m_xmlEncryptionCertificate != null;
	}

	public String getRequestAsString() throws CardEaseXMLRequestException {
		if (m_request == null) {
			throw new CardEaseXMLRequestException("No request specified");
		}
		StringWriter xml = new StringWriter();
		// The request writes itself afresh on each call, so later changes to it show up in the
		// XML.
		m_request.generateRequestXml(new XMLWriter(xml, m_xmlEncoding));
		return xml.toString();
	}

	/**
	 * The request XML with its CardDetails encrypted for the holder of the XML encryption
	 * certificate.
	 */
	public String saveEncryptedRequestAsString() throws CardEaseXMLRequestException {
		if (m_xmlEncryptionCertificate == null) {
			throw new CardEaseXMLRequestException("No XML encryption certificate specified");
		}
		// The plain XML is parsed and every CardDetails element is encrypted in place; the rest of
		// the document is left as it is.
		Document doc = XmlUtils.getXmlDocument(getRequestAsString());
		try {
			new XmlEncryptor(m_xmlEncryptionCertificate).encryptElements(XmlUtils.getElementsNamed(doc, "CardDetails"));
			StringWriter xml = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
			return xml.toString();
		} catch (CardEaseXmlEncryptionException e) {
			throw new CardEaseXMLRequestException("Unable to encrypt request XML", e);
		} catch (TransformerException e) {
			throw new CardEaseXMLRequestException("Unable to write encrypted request XML", e);
		}
	}

	public void processRequest() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		processRequest(m_request);
	}

	public void processRequest(Request request) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		// The given request replaces m_request. A null request makes getRequestAsString throw "No
		// request specified" before the request is used.
		m_request = request;
		String xml = getRequestAsString();
		send(xml, new RequestInfo(request.getTerminalID(), request.getCardEaseReference(), request.getRequestType()));
	}

	/**
	 * Sends request XML built earlier; its MessageType, TerminalID and CardEaseReference are read
	 * back from it.
	 */
	public void processRequest(String xmlRequest) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		if (xmlRequest == null || xmlRequest.length() == 0) {
			throw new CardEaseXMLRequestException("No request specified");
		}
		Document doc = XmlUtils.getXmlDocument(xmlRequest);
		RequestType requestType;
		try {
			// A missing MessageType gives null to RequestType.parse. Any runtime error from
			// parsing becomes a request exception.
			requestType = RequestType.parse(getElementText(doc, "MessageType"));
		} catch (RuntimeException e) {
			throw new CardEaseXMLRequestException("Request XML has no valid MessageType", e);
		}
		// A missing TerminalID or CardEaseReference is passed on as null.
		send(xmlRequest, new RequestInfo(getElementText(doc, "TerminalID"), getElementText(doc, "CardEaseReference"), requestType));
	}

	private static String getElementText(Document doc, String name) {
		ArrayList<Element> elements = XmlUtils.getElementsNamed(doc, name);
		// Only the first match in document order is used, with all of its text content.
		return elements.isEmpty() ? null : elements.get(0).getTextContent();
	}

	/**
	 * Tries each server URL in turn. A failure that needs a Void (the server may have acted on the
	 * request) is thrown at once, since sending it elsewhere could act on it twice.
	 */
	private void send(String xml, RequestInfo info) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		// Cleared first, so after a failure getResponse gives null rather than an earlier
		// response.
		m_response = null;
		if (m_serverURLs.isEmpty()) {
			throw new CardEaseXMLCommunicationException("No server URL specified");
		}
		CardEaseXMLCommunicationException failure = null;
		// The first server that answers wins. For example, with URLs A and B, if A fails with
		// recovery action None then B is tried, and if B also fails its failure is thrown. A
		// failure needing Void stops the loop at once.
		for (ServerURL serverURL : m_serverURLs) {
			try {
				m_response = perform(serverURL, xml, info);
				return;
			} catch (CardEaseXMLCommunicationException e) {
				if (e.recoveryAction == RecoveryAction.Void) {
					throw e;
				}
				failure = e;
			}
		}
		throw failure;
	}

	private Response perform(ServerURL serverURL, String xml, RequestInfo info) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		if (!isKevlarMessageType(info.requestType)) {
			// Types outside KEVLAR get one plain send with KevlarState None and no operation
			// token.
			return new PerformRequest(serverURL, xml, m_xmlEncoding, 0, 0, KevlarState.None, info, null, null, serverURL.getTimeout()).call();
		}

		// stage records which step is running, so a failure's recovery action reflects how far the
		// exchange got. response is non-null only once the POST of the request has returned.
		CardEaseCallable<?> stage = null;
		String operationReference = null;
		Response response = null;
		try {
			PerformHead head = new PerformHead(serverURL.getURL(), serverURL.getTimeout(), info, m_xmlEncoding);
			stage = head;
			OperationResponse operation = head.call();
			// Kept so a later failure can carry it; it stays null if the HEAD itself fails.
			operationReference = operation.getOperationReference();

			// Each stage starts from the KEVLAR state left by the one before and reuses the HEAD's
			// operation token.
			PerformRequest request = new PerformRequest(serverURL, xml, m_xmlEncoding, 1, 0, head.getKevlarState(), info,
					operation.getOperationToken(), null, serverURL.getTimeout());
			stage = request;
			response = request.call();

			PerformPost post = new PerformPost(serverURL.getURL(), serverURL.getTimeout(), m_xmlEncoding, info,
					request.getKevlarState(), operation.getOperationToken());
			stage = post;
			if (!post.call()) {
				// Thrown inside the try, so it is wrapped below like any other stage failure, with
				// the reference and a recovery action.
				throw new CardEaseXMLCommunicationException("Response notification not acknowledged");
			}
			return response;
		} catch (CardEaseXMLCommunicationException e) {
			// The new exception carries the operation reference and a RecoveryAction computed from
			// the request type, the response if one arrived, and the failing stage's state. The
			// original failure is kept as its cause, while request and response exceptions pass
			// through unwrapped.
			throw new CardEaseXMLCommunicationException(e.getMessage(), operationReference,
					RecoveryAction.getRecoveryAction(info.requestType, response, stage.getKevlarState()), e);
		}
	}
}
