// Stand-in for the card reader: a Miura PIN pad that com.tellalix.chipdnamobile.MiuraPinPad reaches over
// TcpConnection. A device, so a plain stand-in: it lets the code run. JDK only, TCP on 127.0.0.1.
//
// Usage: java stubs/servers/ReaderStandIn.java PORT
//
// Framing (both ways): 01 PCB LEN DATA LRC, LRC = XOR of every byte before it. Host commands carry PCB 00 and
// DATA = CLA INS P1 P2 [Lc payload]. Replies carry PCB 00, unsolicited events PCB 40; PCB bit 01 means more
// frames of the same message follow (used when DATA is longer than 254 bytes). Every reply ends in 90 00.
//
// One card: a Visa chip card, inserted when the host shows an "Insert" prompt during a sale. Answers by header:
//  D0 00 reset        -> E1 {EF {DF0D "M000-MPI", DF7F "1-45"}, 9F1E serial}   (the card is taken out)
//  D0 02 device info  -> E1 {ED {DF0D "Hardware", DF7F "M021-PRD"}}
//  D0 01 configuration-> E1 {}                 D0 10 clock -> E1 {9A yymmdd, 9F21 hhmmss}
//  EE E0 P2PE status  -> E1 {DFAE01 07}
//  DE D1 start        -> E4 {card data}        (go online)
//  DE D2 continue     -> E3 when the issuer data holds 8A "00" or there is no data (the host passes none
//                        after an approval it already acted on), E5 for another 8A,
//                        E4 for the risk-management continue (data without 8A)
//  D2 01 display text -> 90 00, then: "confirm amount" -> key Enter (E1 {DFA205 0D});
//                        "Insert" -> card inserted (E1 {48 03 00}); "Remove Card" -> card removed (E1 {48 00 00})
//  anything else      -> 90 00
// Right after a connection is accepted it sends "device comms ready" (E6 {C3 01}).

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

public class ReaderStandIn {
    static final int MAX_FRAME_DATA = 254;

    static final String PAN = "4761739001010010";
    static final String TRACK2 = PAN + "D30122010000000000000F";
    static final String AID = "A0000000031010";

    private final Socket socket;
    private final OutputStream out;
    private boolean cardInserted;
    private boolean cardPresented;
    private byte[] amount = hex("000000000000");
    private byte[] currency = hex("0826");
    private byte[] transactionType = hex("00");

    ReaderStandIn(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);

        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            log("reader stand-in listening on 127.0.0.1:" + port);

            while (true) {
                try (Socket socket = server.accept()) {
                    log("host connected");
                    new ReaderStandIn(socket).serve();
                } catch (IOException ex) {
                    log("link ended: " + ex.getMessage());
                }
                log("host disconnected");
            }
        }
    }

    void serve() throws IOException {
        InputStream in = socket.getInputStream();
        send(0x40, tlv("E6", tlv("C3", hex("01"))));

        while (true) {
            int stx = in.read();
            if (stx < 0) {
                return;
            }
            if (stx != 0x01) {
                continue;
            }
            int pcb = readByte(in);
            int len = readByte(in);
            byte[] data = in.readNBytes(len);
            int lrc = readByte(in);
            int check = 0x01 ^ pcb ^ len;
            for (byte b : data) {
                check ^= b & 0xff;
            }
            if (data.length != len || check != lrc) {
                log("frame with bad length or LRC dropped");
                continue;
            }
            handle(data);
        }
    }

    void handle(byte[] command) throws IOException {
        int cla = command[0] & 0xff;
        int ins = command[1] & 0xff;
        byte[] payload = command.length > 5 ? slice(command, 5, command.length) : new byte[0];
        log(String.format("command %02X %02X %s", cla, ins, HexFormat.of().formatHex(payload)));

        if (cla == 0xD0 && ins == 0x00) {
            cardInserted = false;
            cardPresented = false;
            reply(tlv("E1", cat(tlv("EF", cat(tlv("DF0D", ascii("M000-MPI")), tlv("DF7F", ascii("1-45")))),
                    tlv("9F1E", ascii("20150001")))));
        } else if (cla == 0xD0 && ins == 0x02) {
            reply(tlv("E1", tlv("ED", cat(tlv("DF0D", ascii("Hardware")), tlv("DF7F", ascii("M021-PRD"))))));
        } else if (cla == 0xD0 && ins == 0x01) {
            reply(tlv("E1", new byte[0]));
        } else if (cla == 0xD0 && ins == 0x10) {
            String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
            // The date and time come from the machine running this program, not from a clock of
            // the reader's own.
            reply(tlv("E1", cat(tlv("9A", hex(now.substring(0, 6))), tlv("9F21", hex(now.substring(6))))));
        } else if (cla == 0xEE && ins == 0xE0) {
            reply(tlv("E1", tlv("DFAE01", hex("07"))));
        } else if (cla == 0xDE && ins == 0xD1) {
            readTransaction(payload);
            reply(cardResult("E4"));
        } else if (cla == 0xDE && ins == 0xD2) {
            // Whether the result is E3 or E5 here follows only from the host's 8A code. An EMV
            // card makes its own decision in the second GENERATE AC and can decline even after the
            // issuer approved.
            byte[] code = find(payload, "8A");
            if (code != null) {
                reply(cardResult(new String(code, StandardCharsets.ISO_8859_1).equals("00") ? "E3" : "E5"));
            } else if (payload.length == 0) {
                reply(cardResult("E3"));
            } else {
                reply(cardResult("E4"));
            }
        } else if (cla == 0xD2 && ins == 0x01) {
            String text = new String(payload, StandardCharsets.ISO_8859_1);
            reply(new byte[0]);
            // Enter is reported at once, with no cardholder pressing a key. A real PIN pad sends
            // the key event only when the key is pressed.
            if (text.contains("confirm amount")) {
                send(0x40, tlv("E1", tlv("DFA205", hex("0D"))));
            } else if (text.contains("Insert") && !cardPresented) {
                cardPresented = true;
                cardInserted = true;
                send(0x40, tlv("E1", tlv("48", hex("0300"))));
            } else if (text.contains("Remove Card") && cardInserted) {
                cardInserted = false;
                send(0x40, tlv("E1", tlv("48", hex("0000"))));
            }
        } else {
            reply(new byte[0]);
        }
    }

    /** Keeps the amount, currency and type the host sends with StartTransaction (template E0). */
    void readTransaction(byte[] payload) {
        byte[] value = find(payload, "9F02");
        if (value != null) {
            amount = value;
        }
        value = find(payload, "5F2A");
        if (value != null) {
            currency = value;
        }
        value = find(payload, "9C");
        if (value != null) {
            transactionType = value;
        }
    }

    byte[] cardResult(String template) {
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        // Each call gives the same cryptogram (9F26), unpredictable number (9F37) and transaction
        // counter (9F36). An EMV card instead computes a new cryptogram over fresh terminal data
        // for every transaction and raises its counter each time.
        byte[] tags = cat(
                tlv("DFAE02", hex("8A4F6D1C0B3E92A7D5E61F0C4B8A2D7E93C16F0A5B2E8D41")),
                tlv("DFAE03", hex("FFFF9876543210E00001")),
                tlv("DFAE57", hex(TRACK2)),
                tlv("DFAE5A", hex(PAN)),
                tlv("5F24", hex("301231")),
                tlv("5F20", ascii("VISA ACQUIRER TEST/CARD 10")),
                tlv("5F30", hex("0201")),
                tlv("9F34", hex("1E0300")),
                tlv("95", hex("0000008000")),
                tlv("9F26", hex("3B6A1C9D2E4F5081")),
                tlv("9F27", hex(template.equals("E4") ? "80" : template.equals("E3") ? "40" : "00")),
                tlv("82", hex("5C00")),
                tlv("4F", hex(AID)),
                tlv("84", hex(AID)),
                tlv("9F36", hex("0042")),
                tlv("9F37", hex("5A3C9E11")),
                tlv("9F10", hex("06010A03A0A000")),
                tlv("9F33", hex("E0F8C8")),
                tlv("9F02", amount),
                tlv("5F2A", currency),
                tlv("9C", transactionType),
                tlv("9A", hex(today)));
        if (!template.equals("E4")) {
            tags = cat(tags, tlv("8A", ascii(template.equals("E3") ? "00" : "Z3")), tlv("9B", hex("E800")));
        }
        return tlv(template, tags);
    }

    void reply(byte[] data) throws IOException {
        send(0x00, cat(data, hex("9000")));
    }

    /** Sends a message, chained over several frames when it is longer than one frame holds. */
    synchronized void send(int pcb, byte[] data) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        int offset = 0;
        do {
            int size = Math.min(MAX_FRAME_DATA, data.length - offset);
            boolean more = offset + size < data.length;
            byte[] frame = new byte[size + 4];
            frame[0] = 0x01;
            frame[1] = (byte) (pcb | (more ? 0x01 : 0x00));
            frame[2] = (byte) size;
            System.arraycopy(data, offset, frame, 3, size);
            int lrc = 0;
            for (int i = 0; i < size + 3; i++) {
                lrc ^= frame[i];
            }
            frame[size + 3] = (byte) lrc;
            frames.write(frame);
            offset += size;
        } while (offset < data.length);
        out.write(frames.toByteArray());
        out.flush();
    }

    /** Finds a tag in BER-TLV data, looking inside constructed tags (E0 template). */
    static byte[] find(byte[] data, String tag) {
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1f) == 0x1f) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                return null;
            }
            String name = HexFormat.of().withUpperCase().formatHex(data, start, i);
            boolean constructed = (data[start] & 0x20) != 0;
            int len = data[i++] & 0xff;
            if (len > 0x80) {
                int count = len & 0x7f;
                len = 0;
                for (int k = 0; k < count; k++) {
                    len = (len << 8) | (data[i++] & 0xff);
                }
            }
            int end = Math.min(data.length, i + len);
            if (name.equals(tag)) {
                return slice(data, i, end);
            }
            if (constructed) {
                byte[] inner = find(slice(data, i, end), tag);
                if (inner != null) {
                    return inner;
                }
            }
            i = end;
        }
        return null;
    }

    static byte[] tlv(String tag, byte[] value) {
        byte[] length;
        if (value.length < 0x80) {
            length = new byte[] {(byte) value.length};
        } else if (value.length <= 0xff) {
            length = new byte[] {(byte) 0x81, (byte) value.length};
        } else {
            length = new byte[] {(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        return cat(hex(tag), length, value);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        return all.toByteArray();
    }

    static byte[] slice(byte[] data, int from, int to) {
        byte[] part = new byte[to - from];
        System.arraycopy(data, from, part, 0, part.length);
        return part;
    }

    static byte[] hex(String text) {
        return HexFormat.of().parseHex(text);
    }

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("host closed the link");
        }
        return b;
    }

    static void log(String message) {
        System.out.println("[reader] " + message);
        System.out.flush();
    }
}
