// Stands in for the operator's servers on 127.0.0.1: provisioning (UDP 17070, TLS and TCP on 443),
// DNS (UDP 15353), the switch with registrar, presence and call routing (UDP 15060), the SMS server
// (UDP 17071), the balance server (TCP 17072) and the recharge server (HTTP 18080). Every answer is
// computed from the request and the tables below, which tests may change.
package operator;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A single shared instance, created on the first start() call, binds every listener on loopback,
 * and each request is served on its own daemon thread. Handlers read and change the public tables
 * directly, so a test can see or steer the results. The switch remembers who registered and which
 * call joins which two parties, then relays later messages between them. Provisioning over UDP and
 * over port 443 share one parser, and the balance server reuses the request's header bytes in its
 * reply. The recharge handler is synchronized, so balance changes made there happen one request at
 * a time.
 */
public final class OperatorStub {
    public static final String HOST = "127.0.0.1";
    /** Header length handed out by provisioning and used by the balance framing. */
    public static final int HEADER_LENGTH = 6;
    private static OperatorStub running;

    public final Map<String, String> operators = new ConcurrentHashMap<>(Map.of("4711", "127.0.0.1:15060"));
    public final Map<String, String> dnsNames = new ConcurrentHashMap<>(Map.of("switch.operator.test", "127.0.0.1"));
    public final Map<String, String> passwords = new ConcurrentHashMap<>(
            Map.of("1001", "secret1001", "1002", "secret1002", "100", "support"));
    /** Balances in cents. */
    public final Map<String, Long> balances = new ConcurrentHashMap<>(Map.of("1001", 500L, "1002", 100L));
    /** Card number -> value in cents. */
    public final Map<String, Long> cards = new ConcurrentHashMap<>(Map.of("111122223333", 1000L));
    /** "pinNo:pinPassword" -> value in cents. */
    public final Map<String, Long> pins = new ConcurrentHashMap<>(Map.of("5555:77", 700L));
    /** Transaction reference -> {amount, currency}. */
    public final Map<String, String[]> payments = new ConcurrentHashMap<>(Map.of("PAY-1", new String[]{"10.00", "USD"}));
    /** Spent cards, PINs and payments: "card:N", "pin:N:P", "pay:REF". */
    public final Set<String> used = ConcurrentHashMap.newKeySet();
    public volatile boolean udpProvisioningSilent, streamProvisioningSilent, smsSilent;
    /** Each SMS as {source, destination, text}. */
    public final List<String[]> smsReceived = new CopyOnWriteArrayList<>();
    public final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<>();
    /** Subscriber -> numbers it watches. */
    public final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /** One line per service with its address. */
    public final List<String> services = new ArrayList<>();

    private final Map<String, SocketAddress[]> calls = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger notifySeq = new AtomicInteger();
    private DatagramSocket switchSocket;

    public static synchronized OperatorStub start() {
        if (running == null) {
            try {
                OperatorStub s = new OperatorStub();
                s.listen();
                running = s;
            } catch (Exception e) {
                throw new IllegalStateException("operator stub failed to start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        start().services.forEach(System.out::println);
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        udp("provisioning udp", 17070, (s, p) -> {
            String reply = udpProvisioningSilent ? null : provision(new String(p.getData(), 0, p.getLength(), US_ASCII));
            if (reply != null)
                send(s, reply.getBytes(US_ASCII), p.getSocketAddress());
        });
        SSLContext tls = tlsContext();
        tcp("provisioning tls+tcp", 443, c -> stream(c, tls));
        udp("dns udp", 15353, this::dns);
        switchSocket = udp("switch udp", 15060, (s, p) -> onSwitch(p));
        udp("sms udp", 17071, this::sms);
        tcp("balance tcp", 17072, this::balance);
        recharge();
    }

    // ---- provisioning

    /** `PROVISION mode txid operatorCode user` -> `PROVISIONED txid ip port headerLength`, or null. */
    String provision(String request) {
        String[] f = request.trim().split("\\s+");
        if (f.length != 5 || !f[0].equals("PROVISION"))
            return null;
        String sw = operators.get(f[3]);
        if (sw == null)
            return "PROVISIONED " + f[2] + " 0.0.0.0 0 0";
        String[] ipPort = sw.split(":");
        return "PROVISIONED " + f[2] + " " + ipPort[0] + " " + ipPort[1] + " " + HEADER_LENGTH;
    }

    /** Port 443: a first byte of 0x16 starts a TLS handshake, anything else is the 17-byte TCP prefix. */
    private void stream(Socket c, SSLContext tls) throws Exception {
        InputStream in = c.getInputStream();
        int first = in.read();
        if (first == 0x16) {
            Socket t = tls.getSocketFactory().createSocket(c, new ByteArrayInputStream(new byte[]{0x16}), true);
            byte[] buf = new byte[2000];
            int n = t.getInputStream().read(buf);
            String reply = n <= 0 || streamProvisioningSilent ? null : provision(new String(buf, 0, n, US_ASCII));
            if (reply != null) {
                t.getOutputStream().write(reply.getBytes(US_ASCII));
                t.getOutputStream().flush();
            }
            t.close();
        } else if (first >= 0) {
            byte[] head = new byte[17];
            head[0] = (byte) first;
            DataInputStream data = new DataInputStream(in);
            data.readFully(head, 1, 16);
            String reply = streamProvisioningSilent ? null : provision(new String(readBody(data, head, 15), US_ASCII));
            if (reply != null)
                c.getOutputStream().write(frame(head, 15, reply));
        }
    }

    // ---- DNS: A record for a known name, NXDOMAIN otherwise

    private void dns(DatagramSocket s, DatagramPacket p) throws IOException {
        byte[] q = p.getData();
        int len = p.getLength();
        if (len < 17 || (q[2] & 0x80) != 0)
            return;
        StringBuilder name = new StringBuilder();
        int i = 12;
        // The name is rebuilt from its length-prefixed labels, so only the first question is read;
        // compression pointers in the question are not followed.
        for (int n; (n = q[i] & 0xff) != 0; i += n + 1)
            name.append(name.length() > 0 ? "." : "").append(new String(q, i + 1, n, US_ASCII));
        int end = i + 5;
        if (end > len)
            return;
        String ip = dnsNames.get(name.toString().toLowerCase());
        // The question class in the two bytes after the type is never checked, so a known name
        // gets its A answer for any class, unlike a DNS server, which answers for class IN only.
        boolean a = ip != null && q[i + 1] == 0 && q[i + 2] == 1;
        byte[] r = new byte[end + (a ? 16 : 0)];
        System.arraycopy(q, 0, r, 0, 2);
        System.arraycopy(q, 12, r, 12, end - 12);
        r[2] = (byte) (0x80 | (q[2] & 0x01));
        r[3] = (byte) (ip == null ? 0x83 : 0x80);
        r[5] = 1;
        r[7] = (byte) (a ? 1 : 0);
        if (a) {
            // The TTL is always 60 seconds, whatever the table or the query asks for.
            byte[] rr = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4};
            System.arraycopy(rr, 0, r, end, 12);
            System.arraycopy(InetAddress.getByName(ip).getAddress(), 0, r, end + 12, 4);
        }
        send(s, r, p.getSocketAddress());
    }

    // ---- switch: registrar, presence, call routing

    private void onSwitch(DatagramPacket p) {
        byte[] raw = Arrays.copyOf(p.getData(), p.getLength());
        String msg = new String(raw, UTF_8);
        InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
        String[] first = msg.split("\r\n", 2)[0].split(" ");
        String callId = header(msg, "Call-ID");
        switch (first[0]) {
            case "REGISTER": {
                String user = user(header(msg, "From"));
                String pw = passwords.get(user);
                boolean ok = pw != null && pw.equals(header(msg, "Authorization"));
                if (ok)
                    registered.put(user, from);
                sip(response(msg, ok ? 200 : 403, ok ? "OK" : "Forbidden"), from);
                if (ok)
                    subscriptions.forEach((subscriber, numbers) -> {
                        if (numbers.contains(user))
                            notify(subscriber, user, registered.get(subscriber));
                    });
                break;
            }
            case "SUBSCRIBE": {
                String subscriber = user(header(msg, "From"));
                String body = body(msg).trim();
                Set<String> set = subscriptions.computeIfAbsent(subscriber, k -> ConcurrentHashMap.newKeySet());
                List<String> numbers = new ArrayList<>();
                if ("0".equals(header(msg, "Expires")))
                    set.remove(body);
                else if (body.equals("*"))
                    numbers.addAll(set);
                else {
                    Matcher m = Pattern.compile("<([^<>\"]*)>").matcher(body);
                    while (m.find())
                        numbers.add(m.group(1));
                    set.addAll(numbers);
                }
                sip(response(msg, 200, "OK"), from);
                for (String number : numbers)
                    notify(subscriber, number, from);
                break;
            }
            case "INVITE": {
                InetSocketAddress callee = registered.get(user(first.length > 1 ? first[1] : ""));
                if (callee == null) {
                    sip(response(msg, 404, "Not Found"), from);
                } else if (callId != null) {
                    calls.put(callId, new SocketAddress[]{from, callee});
                    send(switchSocket, raw, callee);
                }
                break;
            }
            default: {
                // responses, BYE, INFO: to the other party of the call
                SocketAddress[] call = callId == null ? null : calls.get(callId);
                if (call == null)
                    return;
                send(switchSocket, raw, from.equals(call[0]) ? call[1] : call[0]);
                String cseq = header(msg, "CSeq");
                if (first[0].equals("SIP/2.0") && first.length > 1
                        && (first[1].compareTo("300") >= 0 || cseq != null && cseq.endsWith("BYE")))
                    calls.remove(callId);
            }
        }
    }

    private void notify(String subscriber, String number, SocketAddress to) {
        if (to == null)
            return;
        String body = registered.containsKey(number) ? "open" : "closed";
        int n = notifySeq.incrementAndGet();
        sip("NOTIFY sip:" + subscriber + " SIP/2.0\r\nFrom: <sip:" + number + ">\r\nTo: <sip:" + subscriber
                + ">\r\nCall-ID: notify-" + n + "\r\nCSeq: " + n + " NOTIFY\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body, to);
    }

    private void sip(String msg, SocketAddress to) {
        send(switchSocket, msg.getBytes(UTF_8), to);
    }

    private static String response(String request, int code, String reason) {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String h : new String[]{"From", "To", "Call-ID", "CSeq"}) {
            String v = header(request, h);
            if (v != null)
                b.append(h).append(": ").append(v).append("\r\n");
        }
        return b.append("Content-Length: 0\r\n\r\n").toString();
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            if (line.isEmpty())
                break;
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static String body(String msg) {
        int i = msg.indexOf("\r\n\r\n");
        return i < 0 ? "" : msg.substring(i + 4);
    }

    /** The user part of `<sip:USER>` or `sip:USER`. */
    private static String user(String uri) {
        return uri == null ? "" : uri.replaceFirst(".*?sip:", "").split("[>@;\\s]")[0];
    }

    // ---- SMS: [1,1,len] then submessages [1,type,len,bytes]; acknowledged with [1,1,0,0]

    private void sms(DatagramSocket s, DatagramPacket p) {
        byte[] d = p.getData();
        int len = p.getLength();
        if (smsSilent || len < 4 || d[0] != 1 || d[1] != 1 || u16(d, 2) != len - 4)
            return;
        String[] f = new String[8];
        for (int i = 4; i < len; ) {
            int type = d[i + 1], n = u16(d, i + 2);
            if (i + 4 + n > len)
                return;
            if (type >= 0 && type < f.length)
                f[type] = new String(d, i + 4, n, UTF_8);
            i += 4 + n;
        }
        if (f[6] == null || f[2] == null || f[3] == null)
            return;
        smsReceived.add(new String[]{f[6], f[2], f[3]});
        send(s, new byte[]{1, 1, 0, 0}, p.getSocketAddress());
    }

    // ---- balance: HEADER_LENGTH header bytes, 2-byte length, `BALANCE user` -> `user 5.00 USD`

    private void balance(Socket c) throws IOException {
        DataInputStream in = new DataInputStream(c.getInputStream());
        byte[] head = new byte[HEADER_LENGTH + 2];
        in.readFully(head);
        String[] f = new String(readBody(in, head, HEADER_LENGTH), US_ASCII).trim().split("\\s+");
        Long cents = f.length == 2 && f[0].equals("BALANCE") ? balances.get(f[1]) : null;
        if (cents != null)
            c.getOutputStream().write(frame(head, HEADER_LENGTH, f[1] + " " + BigDecimal.valueOf(cents, 2) + " USD"));
    }

    // ---- recharge over HTTP

    private void recharge() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 18080), 0);
        http.createContext("/recharge", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            byte[] out = (ex.getRequestMethod().equals("POST") ? recharge(form) : "105|Insufficient parameter").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        // started from a daemon thread so that the server's dispatcher thread is a daemon too
        Thread t = daemon("recharge", http::start);
        t.join();
        services.add("recharge http http://" + HOST + ":18080/recharge");
    }

    synchronized String recharge(Map<String, String> f) {
        String type = f.get("type");
        if (type == null)
            return onlinePayment(f);
        String user = f.getOrDefault("user", "");
        String pw = passwords.get(user);
        if (pw == null)
            return "103|Invalid user";
        if (type.equals("auth")) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            String nonce = HexFormat.of().formatHex(b);
            nonces.put(user, nonce);
            return "0|" + nonce;
        }
        String nonce = f.get("nonce");
        if (nonce == null || !nonce.equals(nonces.remove(user)) || !md5(user + ":" + nonce + ":" + pw).equals(f.get("password")))
            return "108|Invalid password";
        if (type.equals("recharge")) {
            String paymentType = f.get("paymentType"), key;
            Long value;
            if ("1".equals(paymentType)) {
                key = "card:" + f.get("cardNo");
                if ((value = cards.get(f.getOrDefault("cardNo", ""))) == null)
                    return "119|Invalid card";
            } else if ("3".equals(paymentType)) {
                String pin = f.get("pinNo") + ":" + f.get("pinPassword");
                key = "pin:" + pin;
                if ((value = pins.get(pin)) == null)
                    return "114|Invalid parameter";
            } else {
                return "105|Insufficient parameter";
            }
            if (!used.add(key))
                return "125|Duplicate request";
            balances.merge(user, value, Long::sum);
            return "0|Recharge done";
        }
        if (type.equals("balanceTransfer")) {
            String to = f.getOrDefault("pinNoToRecharge", "");
            Long amount = cents(f.get("transferAmount"));
            if (!passwords.containsKey(to))
                return "103|Invalid user";
            if (amount == null || amount <= 0)
                return "114|Invalid parameter";
            if (balances.getOrDefault(user, 0L) < amount)
                return "120|Insufficient balance";
            balances.merge(user, -amount, Long::sum);
            balances.merge(to, amount, Long::sum);
            return "118|Transfer done";
        }
        return "114|Invalid parameter";
    }

    private String onlinePayment(Map<String, String> f) {
        String user = f.getOrDefault("CustomerID", "");
        String ref = f.getOrDefault("Transaction_Ref", "");
        String[] payment = payments.get(ref);
        if (!passwords.containsKey(user))
            return "103|Invalid user";
        if (payment == null)
            return "114|Invalid parameter";
        if (used.contains("pay:" + ref))
            return "125|Duplicate request";
        if (!payment[1].equalsIgnoreCase(f.get("Currency")))
            return "124|Currency mismatch";
        Long amount = cents(f.get("Amount"));
        if (amount == null || !amount.equals(cents(payment[0])))
            return "123|Amount mismatch";
        used.add("pay:" + ref);
        balances.merge(user, amount, Long::sum);
        return "0<br/>Payment accepted";
    }

    /** "10.5" -> 1050; null if not an amount in cents. */
    private static Long cents(String amount) {
        try {
            return new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- plumbing

    interface PacketHandler {
        void handle(DatagramSocket s, DatagramPacket p) throws Exception;
    }

    interface ConnectionHandler {
        void handle(Socket c) throws Exception;
    }

    private DatagramSocket udp(String name, int port, PacketHandler h) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(HOST, port));
        daemon(name, () -> {
            byte[] buf = new byte[4096];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    h.handle(s, p);
                } catch (Exception ignored) {
                    // a malformed request gets no answer
                }
            }
        });
        services.add(name + " " + HOST + ":" + port);
        return s;
    }

    private void tcp(String name, int port, ConnectionHandler h) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, port));
        daemon(name, () -> {
            while (true) {
                try {
                    Socket c = server.accept();
                    daemon(name, () -> {
                        try (c) {
                            c.setSoTimeout(5000);
                            h.handle(c);
                        } catch (Exception ignored) {
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
        services.add(name + " " + HOST + ":" + port);
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, "operator-stub " + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void send(DatagramSocket s, byte[] data, SocketAddress to) {
        try {
            s.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
        }
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
    }

    /** Reads the body whose length stands in head[at], head[at+1]. */
    private static byte[] readBody(DataInputStream in, byte[] head, int at) throws IOException {
        byte[] body = new byte[u16(head, at)];
        in.readFully(body);
        return body;
    }

    /** The request's first `at` header bytes, the body length in two bytes, then the body. */
    private static byte[] frame(byte[] head, int at, String body) {
        byte[] b = body.getBytes(US_ASCII);
        byte[] out = new byte[at + 2 + b.length];
        System.arraycopy(head, 0, out, 0, at);
        out[at] = (byte) (b.length >> 8);
        out[at + 1] = (byte) b.length;
        System.arraycopy(b, 0, out, at + 2, b.length);
        return out;
    }

    /** A fresh self-signed RSA key from keytool; the app accepts any certificate. */
    private static SSLContext tlsContext() throws Exception {
        Path dir = Files.createTempDirectory("operator-stub");
        Path file = dir.resolve("key.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "operator",
                "-dname", "CN=operator.test", "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");
        char[] pass = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, pass);
        }
        Files.delete(file);
        Files.delete(dir);
        // SunJSSE by name: a provider put first (as in Robolectric) may lack the layered server socket
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
