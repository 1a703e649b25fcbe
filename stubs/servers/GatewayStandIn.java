// Stand-in for the payment gateway: the CardEase XML server that com.tellalix.Client (used by
// com.tellalix.chipdnamobile.CardEaseXmlProcessor) sends its requests to. The real one can't be had here.
// HTTPS on 127.0.0.1 only, JDK only. It reads the request XML com.tellalix.Request writes and answers with
// the response XML com.tellalix.Response parses, and it speaks the KEVLAR exchange Client uses
// (HEAD -> CardEaseV2-OperationToken/-OperationGUID headers, POST of the request with the token, POST "OK").
//
// Usage: java stubs/servers/GatewayStandIn.java PORT KEYSTORE.p12 KEYSTORE_PASSWORD STATE_FILE
//
// Rules:
//  - Every request needs a TerminalID (else error 2001). Transactions are looked up per TerminalID.
//  - Auth/PreAuth/Offline/DeferredAuth: needs an Amount (minor units, or unit="major"). Declined when the
//    amount in minor units ends in 51 (e.g. 1051 = 10.51); else approved with a new CardEaseReference
//    (the KEVLAR operation GUID) and a 6-digit auth code. autoconfirm="true" confirms at once; otherwise
//    the approval waits for a Conf.
//  - Conf/PartialConfirm, Void: only of an approved, not voided transaction (errors 2100 missing reference,
//    2200 not found, 2204 originally declined, 2202 already voided; a void of a sale that has refunds: 2203).
//    Voiding a refund gives its amount back to the sale.
//  - Refund: linked to the CardEaseReference of a confirmed sale; declined with 2100/2200/2204/2202, 1006
//    (sale not confirmed), 1240 (no amount) or 1243 (amount above what is left to refund). An approved refund
//    gets its own CardEaseReference and counts at once.
//  - Query: subtype Gw-Register is approved; with a Reference, the latest approved transaction with that
//    user reference is returned (no LocalResult if none). Test answers TestOK. Other types: error 8002.
// State (all transactions) is kept in STATE_FILE, so a refund in a later run finds an earlier sale.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayStandIn {

    static final class Tx {
        String ref, type, status, authCode, parent, userRef, terminalId;
        long amount, refunded;

        String toLine() {
            return String.join("\t", ref, type, status, Long.toString(amount), Long.toString(refunded),
                    authCode, parent, userRef, terminalId);
        }

        static Tx fromLine(String line) {
            String[] f = line.split("\t", -1);
            Tx t = new Tx();
            t.ref = f[0]; t.type = f[1]; t.status = f[2];
            t.amount = Long.parseLong(f[3]); t.refunded = Long.parseLong(f[4]);
            t.authCode = f[5]; t.parent = f[6]; t.userRef = f[7]; t.terminalId = f[8];
            return t;
        }
    }

    /** What one request leads to; written out as the response XML. */
    static final class Result {
        String localResult, cardEaseReference, userRef, authCode, approvedMinor, iccResponseCode;
        final List<String[]> errors = new ArrayList<>();

        Result error(String code, String message) {
            errors.add(new String[] {code, message});
            if (localResult == null) {
                localResult = "Declined";
            }
            return this;
        }
    }

    static final String APPROVED = "APPROVED", CONFIRMED = "CONFIRMED", VOIDED = "VOIDED", DECLINED = "DECLINED";

    private final Path stateFile;
    private final Map<String, Tx> txs = new LinkedHashMap<>();
    private final Map<String, String> tokenRefs = new HashMap<>();
    private final Map<String, String> tokenResponses = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    GatewayStandIn(Path stateFile) throws IOException {
        this.stateFile = stateFile;
        if (Files.exists(stateFile)) {
            for (String line : Files.readAllLines(stateFile, StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    Tx t = Tx.fromLine(line);
                    txs.put(t.ref, t);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java GatewayStandIn.java PORT KEYSTORE.p12 KEYSTORE_PASSWORD STATE_FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        GatewayStandIn gateway = new GatewayStandIn(Paths.get(args[3]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", gateway::handle);
        // One thread: requests are handled one at a time, so the state needs no locking.
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        System.out.println("GatewayStandIn listening on https://127.0.0.1:" + port + "/ state " + args[3]);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String token = ex.getRequestHeaders().getFirst("CardEaseV2-OperationToken");
            if (ex.getRequestMethod().equals("HEAD")) {
                String newToken = UUID.randomUUID().toString();
                tokenRefs.put(newToken, newReference());
                ex.getResponseHeaders().add("CardEaseV2-OperationToken", newToken);
                ex.getResponseHeaders().add("CardEaseV2-OperationGUID", tokenRefs.get(newToken));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.equals("OK")) {
                // KEVLAR acknowledgement: only for an operation whose response was sent.
                reply(ex, "text/plain", token != null && tokenResponses.containsKey(token) ? "OK" : "UNKNOWN OPERATION");
                return;
            }
            String response = token == null ? null : tokenResponses.get(token);
            if (response == null) {
                String ref = token == null ? null : tokenRefs.get(token);
                response = toXml(process(body, ref != null ? ref : newReference()));
                if (ref != null) {
                    tokenResponses.put(token, response);
                }
            }
            reply(ex, "text/xml; charset=utf-8", response);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    Result process(String xml, String newRef) throws IOException {
        Result r = new Result();
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return r.error("8001", "Invalid XML request");
        }
        Element messageType = first(root, "MessageType");
        String type = messageType == null ? null : messageType.getTextContent();
        String terminalId = text(root, "TerminalID");
        r.userRef = text(root, "Reference");
        log(type + " terminal=" + terminalId + " ref=" + text(root, "CardEaseReference") + " amount=" + text(root, "Amount"));
        if (type == null) {
            return r.error("1250", "Message type missing");
        }
        if (terminalId == null) {
            return r.error("2001", "Terminal ID missing");
        }
        switch (type) {
            case "Auth":
            case "PreAuth":
            case "Offline":
            case "DeferredAuth":
                return auth(root, r, terminalId, newRef, "true".equals(messageType.getAttribute("autoconfirm")));
            case "Conf":
            case "PartialConfirm":
            case "Void": {
                Tx t = find(root, r, terminalId);
                if (t == null) {
                    return r;
                }
                r.cardEaseReference = t.ref;
                if (type.equals("Void")) {
                    if (t.refunded > 0) {
                        return r.error("2203", "Transaction already refunded");
                    }
                    t.status = VOIDED;
                    Tx parent = t.parent.isEmpty() ? null : txs.get(t.parent);
                    if (parent != null) {
                        parent.refunded -= t.amount;
                    }
                } else {
                    t.status = CONFIRMED;
                }
                save();
                r.localResult = "Approved";
                r.authCode = t.authCode;
                return r;
            }
            case "Refund":
                return refund(root, r, terminalId, newRef);
            case "Query":
                if ("Gw-Register".equals(messageType.getAttribute("subtype"))) {
                    r.localResult = "Approved";
                } else if (r.userRef != null) {
                    for (Tx t : txs.values()) {
                        if (t.userRef.equals(r.userRef) && t.terminalId.equals(terminalId) && !t.status.equals(DECLINED)) {
                            r.localResult = "Approved";
                            r.cardEaseReference = t.ref;
                            r.authCode = t.authCode;
                        }
                    }
                }
                return r;
            case "Test":
                r.localResult = "TestOK";
                return r;
            default:
                return r.error("8002", "Invalid message type");
        }
    }

    private Result auth(Element root, Result r, String terminalId, String ref, boolean autoConfirm) throws IOException {
        Long amount = amount(root, r);
        if (amount == null) {
            return r;
        }
        Tx t = newTx(ref, "Auth", amount, r, terminalId);
        r.cardEaseReference = ref;
        if (amount % 100 == 51) {
            t.status = DECLINED;
            r.localResult = "Declined";
        } else {
            t.status = autoConfirm ? CONFIRMED : APPROVED;
            t.authCode = String.format("%06d", random.nextInt(1000000));
            r.localResult = "Approved";
            r.authCode = t.authCode;
            r.approvedMinor = Long.toString(amount);
        }
        if (first(root, "ICC") != null) {
            // EMV response code (tag 8A): "00" approved, "05" declined.
            r.iccResponseCode = t.status.equals(DECLINED) ? "3035" : "3030";
        }
        save();
        return r;
    }

    private Result refund(Element root, Result r, String terminalId, String ref) throws IOException {
        Tx sale = find(root, r, terminalId);
        if (sale == null) {
            return r;
        }
        if (!sale.type.equals("Auth") || !sale.status.equals(CONFIRMED)) {
            return r.error("1006", "Transaction not confirmed");
        }
        Long amount = amount(root, r);
        if (amount == null) {
            return r;
        }
        if (amount > sale.amount - sale.refunded) {
            return r.error("1243", "Amount above what is left to refund: " + (sale.amount - sale.refunded));
        }
        Tx t = newTx(ref, "Refund", amount, r, terminalId);
        t.status = CONFIRMED;
        t.parent = sale.ref;
        t.authCode = String.format("%06d", random.nextInt(1000000));
        sale.refunded += amount;
        save();
        r.localResult = "Approved";
        r.cardEaseReference = ref;
        r.authCode = t.authCode;
        r.approvedMinor = Long.toString(amount);
        return r;
    }

    /** The transaction the request's CardEaseReference names, if it is approved and not voided. */
    private Tx find(Element root, Result r, String terminalId) {
        String ref = text(root, "CardEaseReference");
        if (ref == null) {
            r.error("2100", "CardEase reference missing");
            return null;
        }
        Tx t = txs.get(ref);
        if (t == null || !t.terminalId.equals(terminalId)) {
            r.error("2200", "Transaction not found");
            return null;
        }
        if (t.status.equals(DECLINED)) {
            r.error("2204", "Transaction originally declined");
            return null;
        }
        if (t.status.equals(VOIDED)) {
            r.error("2202", "Transaction already voided");
            return null;
        }
        return t;
    }

    private Tx newTx(String ref, String type, long amount, Result r, String terminalId) {
        Tx t = new Tx();
        t.ref = ref;
        t.type = type;
        t.amount = amount;
        t.authCode = "";
        t.parent = "";
        t.userRef = r.userRef == null ? "" : r.userRef;
        t.terminalId = terminalId;
        txs.put(ref, t);
        return t;
    }

    /** The Amount in minor units (unit="major" is taken as 2 decimals), or null with an error set. */
    private static Long amount(Element root, Result r) {
        Element amount = first(root, "Amount");
        if (amount == null || amount.getTextContent().isEmpty()) {
            r.error("1240", "Amount missing");
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(amount.getTextContent().trim());
            if ("major".equals(amount.getAttribute("unit"))) {
                value = value.movePointRight(2);
            }
            long minor = value.longValueExact();
            if (minor <= 0) {
                r.error("1242", "Amount too small");
                return null;
            }
            return minor;
        } catch (ArithmeticException | NumberFormatException e) {
            r.error("1241", "Amount invalid");
            return null;
        }
    }

    private String newReference() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    private void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Tx t : txs.values()) {
            sb.append(t.toLine()).append('\n');
        }
        Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Element first(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element root, String name) {
        Element e = first(root, name);
        return e == null ? null : e.getTextContent();
    }

    private static String toXml(Result r) {
        Date now = new Date();
        SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // No whitespace between elements: Response reads every child of Errors as an error.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<Response type=\"CardEaseXML\" version=\"1.0.0\"><TransactionDetails>");
        element(sb, "Reference", r.userRef);
        element(sb, "CardEaseReference", r.cardEaseReference);
        sb.append("<LocalDateTime format=\"yyyyMMddHHmmss\">").append(local.format(now)).append("</LocalDateTime>");
        sb.append("<UTC format=\"yyyyMMddHHmmss\">").append(utc.format(now)).append("</UTC>");
        sb.append("</TransactionDetails><Result>");
        element(sb, "LocalResult", r.localResult);
        element(sb, "AuthCode", r.authCode);
        element(sb, "AmountOnlineApproved", r.approvedMinor == null ? null : new BigDecimal(r.approvedMinor).movePointLeft(2).toPlainString());
        if (!r.errors.isEmpty()) {
            sb.append("<Errors>");
            for (String[] e : r.errors) {
                sb.append("<Error code=\"").append(e[0]).append("\">").append(escape(e[1])).append("</Error>");
            }
            sb.append("</Errors>");
        }
        sb.append("</Result>");
        if (r.iccResponseCode != null) {
            sb.append("<CardDetails><ICC type=\"EMV\"><ICCTag tagid=\"0x8A\">").append(r.iccResponseCode)
                    .append("</ICCTag></ICC></CardDetails>");
        }
        return sb.append("</Response>").toString();
    }

    private static void element(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void log(String line) {
        System.out.println("[gateway] " + line);
    }
}
