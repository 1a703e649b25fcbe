/*
 * Tests drive the Client against a gateway process that is started once per class, then check a
 * sale flow with failover, the refusal of a non-HTTPS URL, the void path when an approval is not
 * acknowledged, response parsing, and per-element IVs in XML encryption. The @BeforeClass step
 * stores the gateway URL in a static field that the tests share. Every request is built by one
 * helper, with fixed terminal and user references. One test runs its own HTTPS server, built from
 * the same keystore and password the gateway uses.
 */
package com.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client against the gateway stand-in, started as a child process and trusted through
 * javax.net.ssl.trustStore.
 */
public class ClientTest {

    /**
     * Set by startGateway before any test runs and read by the sale and plain-HTTP tests; it holds
     * an https URL, which plainHttpIsRefused turns into http by swapping the scheme.
     */
    private static String gatewayUrl;

    @BeforeClass
    public static void startGateway() throws Exception {
        gatewayUrl = GatewayProcess.url();
    }

    /**
     * Builds a request with terminal "T1" and user reference "U1"; the amount and the reference
     * may be null, since the confirmation sends no amount and the auth sends no reference.
     */
    private static Request request(RequestType type, String amount, String cardEaseReference) {
        Request request = new Request();
        request.setRequestType(type);
        request.setTerminalID("T1");
        request.setAmount(amount);
        request.setCardEaseReference(cardEaseReference);
        request.setUserReference("U1");
        return request;
    }

    @Test
    public void saleConfirmAndRefundsUpToTheSaleAmount() throws Exception {
        Client client = new Client();
        // The first server is down: the client goes on to the next one.
        client.addServerURL("https://127.0.0.1:" + GatewayProcess.freePort() + "/", 5000);
        client.addServerURL(gatewayUrl, 30000);
        // The auth carries 1000 and no reference; its approval returns the reference that the
        // confirmation and both refunds reuse.
        client.processRequest(request(RequestType.Auth, "1000", null));
        Response auth = client.getResponse();
        assertEquals(ResultCode.Approved, auth.getResultCode());
        assertNotNull(auth.getAuthCode());
        String reference = auth.getCardEaseReference();

        client.processRequest(request(RequestType.Conf, null, reference));
        assertEquals(ResultCode.Approved, client.getResponse().getResultCode());

        // Prebuilt XML, as CardEaseXmlProcessor sends it.
        client.setRequest(request(RequestType.Refund, "600", reference));
        // Sends the same refund as XML text from getRequestAsString, which exercises the string
        // overload of processRequest.
        client.processRequest(client.getRequestAsString());
        assertEquals(ResultCode.Approved, client.getResponse().getResultCode());

        // A second refund of 600 brings the refunds to 1200, above the 1000 sale, so the gateway
        // declines it with AmountTooLarge as the first error.
        client.processRequest(request(RequestType.Refund, "600", reference));
        assertEquals(ResultCode.Declined, client.getResponse().getResultCode());
        assertEquals(ErrorCode.AmountTooLarge, client.getResponse().getErrors().get(0).getCode());
    }

    @Test
    public void plainHttpIsRefused() throws Exception {
        Client client = new Client();
        // Only the scheme changes, so host and port still point at the running gateway; the client
        // refuses the URL with no recovery action and keeps no response.
        client.addServerURL(gatewayUrl.replace("https:", "http:"), 30000);
        try {
            client.processRequest(request(RequestType.Auth, "1000", null));
            fail();
        } catch (CardEaseXMLCommunicationException e) {
            assertEquals("Specified URL is not a HTTP/HTTPS URL", e.getMessage());
            assertEquals(RecoveryAction.None, e.recoveryAction);
        }
        assertNull(client.getResponse());
    }

    /**
     * Loads the gateway's PKCS12 keystore with the shared password; it supplies both the server
     * key for the local HTTPS server and the "gateway" certificate used for encryption.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(GatewayProcess.keystore())) {
            ks.load(in, GatewayProcess.PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * A server that approves but refuses the "OK" acknowledgement: the approval must be voided,
     * under the reference the token request gave.
     */
    @Test
    public void unacknowledgedApprovalCallsForVoid() throws Exception {
        KeyStore ks = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, GatewayProcess.PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set; the null trust managers and null random source leave the JSSE
        // defaults in place.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the client reads back through
        // getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            // A HEAD request gets the token and operation GUID headers with no body (length -1). A
            // body of exactly "OK" is the acknowledgement and is answered with 500. Any other body
            // is taken as the request and approved.
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().add("CardEaseV2-OperationToken", "TOKEN");
                ex.getResponseHeaders().add("CardEaseV2-OperationGUID", "OP-1");
                ex.sendResponseHeaders(200, -1);
            } else if (new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).equals("OK")) {
                ex.sendResponseHeaders(500, -1);
            } else {
                byte[] body = "<Response><Result><LocalResult>Approved</LocalResult></Result></Response>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closes the exchange on every branch, including the two that send headers only.
            ex.close();
        });
        server.start();
        try {
            Client client = new Client();
            client.addServerURL("https://127.0.0.1:" + server.getAddress().getPort() + "/", 30000);
            client.processRequest(request(RequestType.Auth, "1000", null));
            fail();
        } catch (CardEaseXMLCommunicationException e) {
            // The refused acknowledgement becomes a communication exception asking for a void, and
            // its operation reference is "OP-1" from the HEAD response, since the approval body
            // carries no reference.
            assertEquals(RecoveryAction.Void, e.recoveryAction);
            assertEquals("OP-1", e.operationReference);
        } finally {
            // A stop delay of 0 ends the server at once; it sits in finally, so the server goes
            // down whether the assertions pass or fail.
            server.stop(0);
        }
    }

    @Test
    public void resultFieldsAfterAnEmptyErrorsListAreRead() throws Exception {
        Response response = new Response();
        // The empty Errors element placed ahead of AcquirerResponseCode checks that parsing goes
        // on past an empty list and still reads "05".
        response.parseResponseXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Result><Errors/>"
                + "<AcquirerResponseCode>05</AcquirerResponseCode></Result></Response>");
        assertEquals("05", response.getAcquirerResponseCode());
    }

    /** Two equal card details encrypted together: each gets an IV of its own (the IV leads the cipher data). */
    @Test
    public void encryptedElementsDoNotShareTheirIv() throws Exception {
        // The certificate stored under the alias "gateway" encrypts the key for each element.
        X509Certificate certificate = (X509Certificate) keyStore().getCertificate("gateway");
        Document doc = XmlUtils.getXmlDocument("<Request><CardDetails><PAN>4761739001010010</PAN></CardDetails>"
                + "<CardDetails><PAN>4761739001010010</PAN></CardDetails></Request>");
        new XmlEncryptor(certificate).encryptElements(XmlUtils.getElementsNamed(doc, "CardDetails"));
        // Each element holds the encrypted key's CipherValue, then its data's.
        NodeList values = doc.getElementsByTagName("CipherValue");
        // Two elements with two CipherValues each give four, so items 1 and 3 hold the data
        // values.
        assertEquals(4, values.getLength());
        byte[] first = Base64.getDecoder().decode(values.item(1).getTextContent());
        byte[] second = Base64.getDecoder().decode(values.item(3).getTextContent());
        // Compares the first 16 bytes, the IV, of the two data values; with equal plaintext, only
        // distinct IVs make them differ.
        assertFalse(Arrays.equals(Arrays.copyOf(first, 16), Arrays.copyOf(second, 16)));
    }
}
