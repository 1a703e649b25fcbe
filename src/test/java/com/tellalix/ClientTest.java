package com.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client against the gateway stand-in (stubs/servers/GatewayStandIn.java, started as a child
 * process), trusted through javax.net.ssl.trustStore.
 */
public class ClientTest {

    private static final String PASSWORD = "changeit";
    private static File dir;
    private static Process gateway;
    private static String gatewayUrl;

    @BeforeClass
    public static void startGateway() throws Exception {
        dir = Files.createTempDirectory("gateway").toFile();
        File keystore = new File(dir, "gateway.p12");
        String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        int port = freePort();
        gateway = new ProcessBuilder(bin + "java", "stubs/servers/GatewayStandIn.java", Integer.toString(port),
                keystore.getPath(), PASSWORD, new File(dir, "state.txt").getPath()).inheritIO().start();
        gatewayUrl = "https://127.0.0.1:" + port + "/";
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300 || !gateway.isAlive()) {
                    throw new AssertionError("gateway stand-in did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopGateway() {
        if (gateway != null) {
            gateway.destroy();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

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
        client.addServerURL("https://127.0.0.1:" + freePort() + "/", 5000);
        client.addServerURL(gatewayUrl, 30000);
        client.processRequest(request(RequestType.Auth, "1000", null));
        Response auth = client.getResponse();
        assertEquals(ResultCode.Approved, auth.getResultCode());
        assertNotNull(auth.getAuthCode());
        String reference = auth.getCardEaseReference();

        client.processRequest(request(RequestType.Conf, null, reference));
        assertEquals(ResultCode.Approved, client.getResponse().getResultCode());

        // Prebuilt XML, as CardEaseXmlProcessor sends it.
        client.setRequest(request(RequestType.Refund, "600", reference));
        client.processRequest(client.getRequestAsString());
        assertEquals(ResultCode.Approved, client.getResponse().getResultCode());

        client.processRequest(request(RequestType.Refund, "600", reference));
        assertEquals(ResultCode.Declined, client.getResponse().getResultCode());
        assertEquals(ErrorCode.AmountTooLarge, client.getResponse().getErrors().get(0).getCode());
    }

    @Test
    public void plainHttpIsRefused() throws Exception {
        Client client = new Client();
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
     * A server that approves but refuses the "OK" acknowledgement: the approval must be voided,
     * under the reference the token request gave.
     */
    @Test
    public void unacknowledgedApprovalCallsForVoid() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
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
            ex.close();
        });
        server.start();
        try {
            Client client = new Client();
            client.addServerURL("https://127.0.0.1:" + server.getAddress().getPort() + "/", 30000);
            client.processRequest(request(RequestType.Auth, "1000", null));
            fail();
        } catch (CardEaseXMLCommunicationException e) {
            assertEquals(RecoveryAction.Void, e.recoveryAction);
            assertEquals("OP-1", e.operationReference);
        } finally {
            server.stop(0);
        }
    }
}
