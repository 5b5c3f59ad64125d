// Stand-in for an IP camera (every manufacturer the app knows, on one port), for local runs and tests.
// main() arguments: [--port 8080] [--bind 127.0.0.1] [--login LOGIN] [--password PASSWORD]
// (port 0 = ephemeral; with no login and no password, no authorization is checked).
// The first bytes of a connection pick the mode: an HTTP GET (path below) or, for ACTI, the login and password
// NUL-padded to 64 bytes each followed by a raw JPEG stream. Single JPEG per connection: /oneshotimage.jpg,
// /config/jpeg.cgi, /image, /-wvhttp-01-/GetOneShot (frame_count absent). MJPEG multipart stream: /axis-cgi/mjpg/video.cgi,
// /cgi-bin/faststream.jpg, /mjpeg, /-wvhttp-01-/GetOneShot?frame_count=N (0 = endless). AXIS PTZ: /axis-cgi/com/ptz.cgi.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class IpCamera {
    private static final int W = 320, H = 240, FRAME_MS = 100;
    // 3x5 digits, used when drawString fails (no fonts on a headless machine)
    private static final int[] DIGITS = {075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717};

    private final String bind, login, password;
    private final int requestedPort;
    private final boolean authRequired;
    private final AtomicInteger frames = new AtomicInteger();
    private final List<String> ptzCommands = new CopyOnWriteArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile int[] ptz = {0, 0, 0};
    private volatile String lastAuthorization;
    private volatile boolean noFonts, split;
    private ServerSocket server;

    public IpCamera(int port, String login, String password) { this("127.0.0.1", port, login, password); }

    public IpCamera(String bind, int port, String login, String password) {
        this.bind = bind;
        this.requestedPort = port;
        this.login = login == null ? "" : login;
        this.password = password == null ? "" : password;
        this.authRequired = !this.login.isEmpty() || !this.password.isEmpty();
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName(bind));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    Thread c = new Thread(() -> serve(s), "IpCamera-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { /* closed */ }
            }
        }, "IpCamera-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        for (Socket s : clients) close(s);
    }

    public int getPort() { return server.getLocalPort(); }
    public int getFramesSent() { return frames.get(); }
    /** Query strings of the PTZ commands received, in order. */
    public List<String> getPtzCommands() { return new ArrayList<>(ptzCommands); }
    /** Last PTZ position given: x, y, zoom (zoom kept from the last areazoom). */
    public int[] getPtzPosition() { return ptz.clone(); }
    /** Last Authorization header seen (HTTP) or "ACTI login/password" for the raw mode; null if none. */
    public String getLastAuthorization() { return lastAuthorization; }
    /**
     * Cuts each JPEG's end marker between its FF and its D9, as a network may: in a stream the D9 goes out with the
     * next frame, after a single JPEG 50 ms later; a single JPEG's start marker is cut the same way.
     */
    public void setSplit(boolean split) { this.split = split; }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] head = readUntil(in, 4, null);
            if (head.length == 0) return; // probe connection: opened and closed with nothing sent
            if (new String(head, StandardCharsets.ISO_8859_1).equals("GET ")) http(in, out, s);
            else acti(head, in, out, s);
        } catch (IOException | RuntimeException e) {
            // client went away, or a malformed request
        } finally {
            close(s);
            clients.remove(s);
        }
    }

    private void acti(byte[] head, InputStream in, OutputStream out, Socket s) throws IOException {
        byte[] expected = (pad(login) + pad(password)).getBytes(StandardCharsets.UTF_8); // as the client builds it
        byte[] rest = readUntil(in, (authRequired ? expected.length : 128) - head.length, null);
        byte[] got = new byte[head.length + rest.length];
        System.arraycopy(head, 0, got, 0, head.length);
        System.arraycopy(rest, 0, got, head.length, rest.length);
        String text = new String(got, StandardCharsets.UTF_8);
        lastAuthorization = "ACTI " + field(text, 0) + "/" + field(text, 64);
        if (authRequired && !java.util.Arrays.equals(got, expected)) return; // wrong login: hang up
        stream(out, s, Integer.MAX_VALUE, false);
    }

    private void http(InputStream in, OutputStream out, Socket s) throws IOException {
        String header = "GET " + new String(readUntil(in, 16384, "\r\n\r\n"), StandardCharsets.ISO_8859_1);
        String[] lines = header.split("\r\n");
        String[] request = lines[0].split(" ");
        String target = request.length > 1 ? request[1] : "/";
        String auth = null;
        for (String l : lines) if (l.regionMatches(true, 0, "Authorization:", 0, 14)) auth = l.substring(14).trim();
        lastAuthorization = auth;
        if (authRequired && !authorized(auth)) {
            send(out, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Length: 0\r\n"
                    + "Connection: close\r\n\r\n", null);
            return;
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        switch (path) {
            case "/axis-cgi/com/ptz.cgi" -> ptz(query, out);
            case "/oneshotimage.jpg", "/config/jpeg.cgi", "/image" -> single(out, s);
            case "/axis-cgi/mjpg/video.cgi", "/cgi-bin/faststream.jpg", "/mjpeg" -> stream(out, s, Integer.MAX_VALUE, true);
            case "/-wvhttp-01-/GetOneShot" -> {
                String n = param(query, "frame_count");
                if (n == null) single(out, s);
                else stream(out, s, Integer.parseInt(n) <= 0 ? Integer.MAX_VALUE : Integer.parseInt(n), true);
            }
            default -> send(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", null);
        }
    }

    private boolean authorized(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(login + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void ptz(String query, OutputStream out) throws IOException {
        String center = param(query, "center"), area = param(query, "areazoom");
        int[] v = parseInts(center != null ? center : area);
        if (v == null || v.length != (center != null ? 2 : 3)) {
            send(out, "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", null);
            return;
        }
        ptzCommands.add(query);
        int[] p = ptz;
        ptz = new int[] {v[0], v[1], v.length == 3 ? v[2] : p[2]};
        try { // the client closes without reading
            send(out, "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n", null);
        } catch (IOException ignored) { }
    }

    private void single(OutputStream out, Socket s) throws IOException {
        byte[] jpeg = frame("JPEG");
        String header = "HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                + "\r\nConnection: close\r\n\r\n";
        if (!split) send(out, header, jpeg);
        else {
            send(out, header + "\u00ff", null);
            pause(50);
            send(out, null, java.util.Arrays.copyOfRange(jpeg, 1, jpeg.length - 1));
            pause(50);
            send(out, "\u00d9", null);
        }
        frames.incrementAndGet();
        s.shutdownOutput(); // then wait for the client to close, so nothing is cut by a reset
        s.setSoTimeout(5000);
        try { while (s.getInputStream().read() >= 0) { } } catch (IOException ignored) { }
    }

    private void stream(OutputStream out, Socket s, int count, boolean http) throws IOException {
        if (http) send(out, "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n", null);
        for (int i = 0; i < count && !s.isClosed(); i++) {
            byte[] jpeg = frame(http ? "MJPEG" : "ACTI");
            send(out, (split && i > 0 ? "\u00d9" : "") + (http ? "\r\n--frame\r\nContent-Type: image/jpeg\r\nContent-Length: "
                    + jpeg.length + "\r\n\r\n" : ""), split ? java.util.Arrays.copyOf(jpeg, jpeg.length - 1) : jpeg);
            frames.incrementAndGet();
            if (!pause(FRAME_MS)) return;
        }
    }

    private static boolean pause(long ms) {
        try { Thread.sleep(ms); return true; } catch (InterruptedException e) { return false; }
    }

    /** Writes header (ISO-8859-1) and frame in one write. */
    private static void send(OutputStream out, String header, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (header != null) b.write(header.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) b.write(body);
        out.write(b.toByteArray());
        out.flush();
    }

    private byte[] frame(String mode) throws IOException {
        int n = frames.get() + 1;
        int[] p = ptz;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((n % 60) / 60f, 0.5f, 0.6f)));
        g.fillRect(0, 0, W, H);
        g.setColor(Color.WHITE);
        g.fillRect((n * 4) % W, H - 12, 12, 12); // a moving block
        String[] text = {mode + " " + n, "PTZ " + p[0] + "," + p[1] + "," + p[2]};
        if (!noFonts) {
            try {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
                g.drawString(text[0], 12, 40);
                g.drawString(text[1], 12, 80);
            } catch (Throwable t) {
                noFonts = true;
            }
        }
        if (noFonts) {
            blocks(g, String.valueOf(n), 12, 12);
            blocks(g, p[0] + "," + p[1] + "," + p[2], 12, 60);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    private static void blocks(Graphics2D g, String s, int x, int y) {
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9')
                for (int bit = 0; bit < 15; bit++)
                    if ((DIGITS[c - '0'] >> (14 - bit) & 1) != 0) g.fillRect(x + bit % 3 * 5, y + bit / 3 * 5, 5, 5);
            if (c == ',') g.fillRect(x, y + 25, 5, 5);
            x += c == ',' ? 10 : 20;
        }
    }

    /** Reads up to max bytes, or through the terminator when one is given; fewer at end of stream. */
    private static byte[] readUntil(InputStream in, int max, String end) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (b.size() < max) {
            int c = in.read();
            if (c < 0) break;
            b.write(c);
            if (end != null && c == '\n' && b.toString(StandardCharsets.ISO_8859_1).endsWith(end)) break;
        }
        return b.toByteArray();
    }

    private static String pad(String s) { return String.format("%-64s", s).replace(' ', '\u0000'); }

    private static String field(String text, int from) {
        String f = text.length() > from ? text.substring(from, Math.min(text.length(), from + 64)) : "";
        return f.replace("\u0000", "");
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return null;
    }

    private static int[] parseInts(String csv) {
        if (csv == null) return null;
        try {
            String[] parts = csv.split(",");
            int[] v = new int[parts.length];
            for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(parts[i].trim());
            return v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void close(Socket s) { try { s.close(); } catch (IOException ignored) { } }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1", login = "", password = "";
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--bind" -> bind = args[i + 1];
                case "--login" -> login = args[i + 1];
                case "--password" -> password = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        IpCamera camera = new IpCamera(bind, port, login, password);
        camera.start();
        System.out.println("IpCamera listening on " + bind + ":" + camera.getPort());
        Thread.currentThread().join();
    }
}
