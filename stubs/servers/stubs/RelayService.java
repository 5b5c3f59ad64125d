// Stand-in for the relay (tunnel lookup) web service, for local runs and tests.
// main() arguments: [--port 443] [--bind 127.0.0.2] [--keystore stubs/servers/stubs/keystore.p12]
//   --login LOGIN --password PASSWORD [--code CODE=HOST:PORT | --code CODE=offline | --code CODE=expired]...
// HTTPS GET /connect/tunnel/<product code> with Basic auth: wrong auth 401, unknown code 404, expired subscription 402,
// box without an open tunnel 204, else 200 with [{"protocol":"mobile","ssh_server_host":HOST,"remote_port":"PORT"}].
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RelayService {
    public static final String DEFAULT_KEYSTORE = "stubs/servers/stubs/keystore.p12";
    private static final String PREFIX = "/connect/tunnel/";

    private final String bind, keystore, login, password;
    private final int requestedPort;
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> "host:port", or "" while its box is offline
    private final Set<String> expired = ConcurrentHashMap.newKeySet();
    private final List<String> lookups = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;

    public RelayService(String bind, int port, String keystore, String login, String password) {
        this.bind = bind;
        this.requestedPort = port;
        this.keystore = keystore == null ? DEFAULT_KEYSTORE : keystore;
        this.login = login;
        this.password = password;
    }

    /** The product code leads to a box reachable at host:port (sent as ssh_server_host and remote_port). */
    public RelayService addTunnel(String code, String host, int port) { codes.put(code, host + ":" + port); return this; }

    /** The same with the remote port as the text the service sends, which may be no number. */
    public RelayService addTunnel(String code, String host, String port) { codes.put(code, host + ":" + port); return this; }

    /** The product code is known but its box has no tunnel open. */
    public RelayService addOffline(String code) { codes.put(code, ""); return this; }

    /** The product code is known but its relay subscription has ended. */
    public RelayService addExpired(String code) { codes.put(code, ""); expired.add(code); return this; }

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
    /** Product codes asked for, in order (whatever the answer was). */
    public List<String> getLookups() { return new ArrayList<>(lookups); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX) || path.length() == PREFIX.length()) { ex.sendResponseHeaders(404, -1); return; }
            if (!ex.getRequestMethod().equals("GET")) { ex.sendResponseHeaders(405, -1); return; }
            String code = path.substring(PREFIX.length());
            lookups.add(code);
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"relay\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String hostPort = codes.get(code);
            if (hostPort == null) { ex.sendResponseHeaders(404, -1); return; }
            if (expired.contains(code)) { ex.sendResponseHeaders(402, -1); return; }
            if (hostPort.isEmpty()) { ex.sendResponseHeaders(204, -1); return; }
            int colon = hostPort.lastIndexOf(':');
            byte[] body = ("[{\"protocol\":\"mobile\",\"ssh_server_host\":\"" + hostPort.substring(0, colon)
                    + "\",\"remote_port\":\"" + hostPort.substring(colon + 1) + "\"}]").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private boolean authorized(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                    .equals(login + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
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
        String bind = "127.0.0.2", keystore = DEFAULT_KEYSTORE, login = "", password = "";
        int port = 443;
        List<String[]> codes = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--bind" -> bind = v;
                case "--keystore" -> keystore = v;
                case "--login" -> login = v;
                case "--password" -> password = v;
                case "--code" -> codes.add(v.split("=", 2));
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        RelayService relay = new RelayService(bind, port, keystore, login, password);
        for (String[] c : codes) {
            int colon = c[1].lastIndexOf(':');
            if (c[1].equals("offline")) relay.addOffline(c[0]);
            else if (c[1].equals("expired")) relay.addExpired(c[0]);
            else relay.addTunnel(c[0], c[1].substring(0, colon), Integer.parseInt(c[1].substring(colon + 1)));
        }
        relay.start();
        System.out.println("RelayService listening on https://" + bind + ":" + relay.getPort());
    }
}
