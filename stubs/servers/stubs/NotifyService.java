// Stand-in for the push registration web service, for local runs and tests.
// main() arguments: [--port 443] [--bind 127.0.0.3] [--keystore stubs/servers/stubs/keystore.p12]
//   [--password DIGEST_PASSWORD] [--sms-quota N]
// HTTPS POST /notification/push/register/<token>, HTTP Digest (MD5, qop=auth, user "admin"), JSON body with
// registration_code 1 (send an SMS code: printed on stdout), 2 (validate the code), 3 (delete the registration).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NotifyService {
    public static final String DEFAULT_KEYSTORE = "stubs/servers/stubs/keystore.p12";
    /** The password the client code passes in the clear (networking/HttpDigestAuth). */
    public static final String DEFAULT_PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String USER = "admin", REALM = "notification", PREFIX = "/notification/push/register/";
    private static final long NONCE_LIFETIME_MS = 300_000;
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");
    private static final Pattern NUMBER = Pattern.compile("\\+?[0-9]{8,15}");

    private final String bind, keystore, password;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final String opaque = hex(16);
    private final Map<String, long[]> nonces = new ConcurrentHashMap<>(); // nonce -> {issued at, last nc}
    private final Map<String, String> pending = new ConcurrentHashMap<>(); // number -> SMS code
    private final Map<String, String> registered = new ConcurrentHashMap<>(); // number -> token
    private final AtomicInteger smsLeft = new AtomicInteger(Integer.MAX_VALUE);
    private HttpsServer server;
    private ExecutorService executor;

    public NotifyService(String bind, int port, String keystore, String password) {
        this.bind = bind;
        this.requestedPort = port;
        this.keystore = keystore == null ? DEFAULT_KEYSTORE : keystore;
        this.password = password == null ? DEFAULT_PASSWORD : password;
    }

    /** How many more SMS codes may be sent; then registration_code 1 gets 402. */
    public void setSmsQuota(int count) { smsLeft.set(count); }
    public Set<String> getRegisteredNumbers() { return new HashSet<>(registered.keySet()); }
    /** The FCM token registered with the number, or null. */
    public String getRegisteredToken(String number) { return registered.get(number); }
    /** The SMS code waiting for validation for the number, or null. */
    public String getPendingCode(String number) { return pending.get(number); }

    public synchronized void start() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(bind, requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() { return server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX) || path.length() == PREFIX.length()) { ex.sendResponseHeaders(404, -1); return; }
            if (!ex.getRequestMethod().equals("POST")) { ex.sendResponseHeaders(405, -1); return; }
            if (!digestValid(ex.getRequestHeaders().getFirst("Authorization"), "POST", path)) {
                String nonce = hex(16);
                nonces.values().removeIf(v -> System.currentTimeMillis() - v[0] > NONCE_LIFETIME_MS);
                nonces.put(nonce, new long[] {System.currentTimeMillis(), 0});
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                        + nonce + "\", opaque=\"" + opaque + "\", algorithm=MD5");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            ex.sendResponseHeaders(register(path.substring(PREFIX.length()), json(body)), -1);
        }
    }

    private int register(String token, Map<String, String> json) {
        String number = json.get("phone_number"), code = json.get("registration_code");
        if (number == null || code == null) return 400;
        switch (code) {
            case "1":
                if (!NUMBER.matcher(number).matches()) return 422;
                if (smsLeft.getAndUpdate(n -> n > 0 ? n - 1 : 0) <= 0) return 402;
                String sms = String.valueOf(100000 + random.nextInt(900000));
                pending.put(number, sms);
                System.out.println("NotifyService: SMS code for " + number + ": " + sms);
                return 204;
            case "2":
                String expected = pending.get(number), given = json.get("sms_validation_code");
                if (expected == null) return 404;
                if (given == null || !given.matches("-?[0-9]{1,18}")) return 400;
                if (Long.parseLong(given) != Long.parseLong(expected)) return 422; // the client sends it as an int
                pending.remove(number);
                registered.put(number, token);
                return 204;
            case "3":
                return registered.remove(number) != null ? 204 : 404;
            default:
                return 400;
        }
    }

    /** RFC 7616 digest check (MD5, qop=auth or none), with nonces issued here and increasing nc. */
    private boolean digestValid(String auth, String method, String path) {
        if (auth == null || !auth.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(auth.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        String nonce = p.get("nonce"), uri = p.get("uri"), qop = p.get("qop"), alg = p.get("algorithm");
        long[] issued = nonce == null ? null : nonces.get(nonce);
        if (issued == null || System.currentTimeMillis() - issued[0] > NONCE_LIFETIME_MS) return false;
        if (!USER.equals(p.get("username")) || !REALM.equals(p.get("realm")) || p.get("response") == null) return false;
        if (alg != null && !alg.equalsIgnoreCase("MD5")) return false;
        if (p.containsKey("opaque") && !opaque.equals(p.get("opaque"))) return false;
        if (uri == null || !(uri.equals(path) || uri.startsWith(path + "?"))) return false;
        String ha1 = md5(USER + ":" + REALM + ":" + password), ha2 = md5(method + ":" + uri);
        String nc = p.get("nc"), cnonce = p.get("cnonce");
        if (qop != null && (!qop.equals("auth") || cnonce == null || nc == null || !nc.matches("[0-9a-fA-F]{1,8}"))) return false;
        String expected = md5(ha1 + ":" + nonce + ":" + (qop == null ? "" : nc + ":" + cnonce + ":" + qop + ":") + ha2);
        if (!MessageDigest.isEqual(expected.getBytes(), p.get("response").toLowerCase().getBytes())) return false;
        if (qop == null) return true;
        synchronized (issued) { // nc must grow for a nonce: a replayed answer is refused
            if (Long.parseLong(nc, 16) <= issued[1]) return false;
            issued[1] = Long.parseLong(nc, 16);
            return true;
        }
    }

    /** Flat JSON object: key -> value text (strings unescaped, numbers as written). */
    private static Map<String, String> json(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+0-9.eE]+|true|false|null))").matcher(text);
        while (m.find()) map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        return map;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> b.append(e);
            }
        }
        return b.toString();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    static SSLContext tls(String keystore) throws IOException, GeneralSecurityException {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.3", keystore = DEFAULT_KEYSTORE, password = DEFAULT_PASSWORD;
        int port = 443, quota = Integer.MAX_VALUE;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--bind" -> bind = v;
                case "--keystore" -> keystore = v;
                case "--password" -> password = v;
                case "--sms-quota" -> quota = Integer.parseInt(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        NotifyService notify = new NotifyService(bind, port, keystore, password);
        notify.setSmsQuota(quota);
        notify.start();
        System.out.println("NotifyService listening on https://" + bind + ":" + notify.getPort());
    }
}
