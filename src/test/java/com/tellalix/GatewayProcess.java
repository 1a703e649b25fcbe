/*
 * Gives tests one HTTPS gateway URL per JVM. url starts the server on its first call and keeps the
 * URL in a system property, and keystore calls url first so that the trust store property is
 * already set. start generates a self-signed key pair with the JDK's keytool, points this JVM's
 * trust store at it, and then launches the server on a port found by freePort.
 */
package com.tellalix;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.cordova.dravemex.StandIns;

/**
 * Starts the gateway stand-in (stubs/servers/GatewayStandIn.java) as a child process with a new
 * keystore, and makes this JVM trust it through javax.net.ssl.trustStore. Only one per JVM, even
 * across class loaders (Robolectric's), because the default SSLContext reads the trust store only
 * once: its URL is kept in a system property. It stops when the JVM exits (StandIns.start).
 */
public class GatewayProcess {

    /**
     * Serves as both the keystore password and the trust store password, and is passed to the
     * child server.
     */
    public static final String PASSWORD = "changeit";
    private static final String URL_PROPERTY = "test.gateway.url";

    /** The stand-in's URL, starting it first if this JVM has none yet. */
    public static synchronized String url() throws Exception {
        // Synchronized, so two threads in one class loader cannot both start a server; the
        // property check makes later calls, including those from another loader, reuse the running
        // one.
        if (System.getProperty(URL_PROPERTY) == null) {
            start();
        }
        return System.getProperty(URL_PROPERTY);
    }

    /** The stand-in's keystore, which is also this JVM's trust store. */
    public static File keystore() throws Exception {
        url();
        return new File(System.getProperty("javax.net.ssl.trustStore"));
    }

    private static void start() throws Exception {
        // A fresh temporary directory holds the keystore and the server's state file.
        File dir = Files.createTempDirectory("gateway").toFile();
        File keystore = new File(dir, "gateway.p12");
        // keytool is taken from the running JDK's bin directory, so no PATH lookup is involved.
        String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps keytool from blocking on a full pipe; stderr is
        // merged into stdout, so this one read drains both.
        System.out.print(new String(keytool.getInputStream().readAllBytes()));
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // The server is given its port explicitly, so the URL can be built without asking it.
        int port = freePort();
        StandIns.start("GatewayStandIn.java", Integer.toString(port), keystore.getPath(), PASSWORD,
                new File(dir, "state.txt").getPath());
        // Set last, so url treats the gateway as started only after keytool and the launch have
        // both succeeded.
        System.setProperty(URL_PROPERTY, "https://127.0.0.1:" + port + "/");
    }

    /**
     * Binding port 0 asks the OS for an unused port; the socket is closed on return, so the number
     * is free but nothing listens on it, which ClientTest uses as a server that is down.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
