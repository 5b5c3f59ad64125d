// Stand-in for the video box, for local runs and tests: speaks the box's TCP protocol as the client code uses it
// (networking/communication/protocol/Protocol.java and ProtocolRealTime.java), as a server of version 4.9.0.
// main() arguments: [--port 30001] [--bind 127.0.0.1] [--login demo] [--password demo]
//   [--camera "NAME:RIGHTS"]... [--io "NAME:TYPE:RIGHTS:VALUE"]...     (port 0 = ephemeral)
// Cameras and IOs get ids 1, 2, ... in the order given; a name may hold ':' (the numbers are taken from the right).
// Camera rights: 1 view, 2 calendar/VCR, 4 PTZ, 8 snapshot (of a recorded image: with 2). IO type: 1 input, 2 analog, 8 push button, else a switch;
// IO rights: 1 read, 4 write (IO_SET changes the value only for a writable output). With no --camera and no --io:
// Entrance (11), Parking (15, PTZ), Garage (3); IOs Light (switch, rights 5, 0) and Temperature (analog input, 21.5).
// Each camera has a timeline of one image per second from one hour before start() to now (dates are local wall-clock
// time as epoch ms, as the client builds them); every EVENT_EVERY-th image is an event (searched by modes 3/4 only
// in the cells of the session's event matrix, if one was set); modes 8/9 skip to every SKIP_EVERY-th image.
// Images are drawn for the requested camera, size, centre, zoom and date, and sent as one JPEG overlay at (0,0).
// A protocol violation (unknown request, request before a successful CONNECT, session header without a session opened
// on that connection) is reported on stderr and the connection is closed.
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class EboBox {
    /** A camera of the box; ptz sets or clears rights bit 4. */
    public record Camera(int id, String name, int rights, boolean ptz) {
        public Camera { rights = ptz ? rights | 4 : rights & ~4; }
        public Camera(int id, String name, int rights) { this(id, name, rights, (rights & 4) != 0); }
    }
    /** An IO of the box with its initial value. */
    public record IO(int id, String name, int type, int rights, double value) { }
    /** One CAMERA_PILOTING request as received (mode 0 centre on x,y; 1 relative zoom z). */
    public record Piloting(int cameraId, int mode, int x, int y, int z) { }
    /** One GET_IMAGE request (realTime false) or real-time stream start (realTime true, mode 0, date 0). */
    public record ImageRequest(int cameraId, boolean realTime, int mode, int imageRef, long date, int quality,
                               int width, int height, int centerX, int centerY, int zoom, int rotate) { }

    public static final int MAJOR = 4, MINOR = 9, BUILD = 0, NATURE = 1, BRAND = 0;
    public static final long IMAGE_PERIOD_MS = 1000, HISTORY_MS = 3600_000;
    public static final int EVENT_EVERY = 30, SKIP_EVERY = 5, FRAME_MS = 150, CHUNK = 16 * 1024;
    public static final int MAX_JPEG = 500 * 1024, SNAPSHOT_W = 640, SNAPSHOT_H = 480;
    private static final byte[] STREAM_HEADER = {0x6f, 0x62, 0x6f, 0x6f, 0x02, 0x00, 0x18};
    // 3x5 glyphs for 0-9 : - . / (octal, one digit a row), used when drawString fails (no fonts when headless)
    private static final String GLYPH_CHARS = "0123456789:-./";
    private static final int[] GLYPHS = {075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757,
            075717, 002020, 000700, 000002, 011244};
    private static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss.SSS");

    private final String bind, login, password;
    private final int requestedPort;
    private final Map<Integer, Camera> cameras = new LinkedHashMap<>();
    private final Map<Integer, IO> ios = new LinkedHashMap<>();
    private final Map<Integer, Double> ioValues = new ConcurrentHashMap<>();
    private final Map<Integer, double[]> ptzState = new ConcurrentHashMap<>(); // pan x, pan y (0..1000), zoom
    private final List<Piloting> pilotings = new CopyOnWriteArrayList<>();
    private final Map<Integer, ImageRequest> lastRequests = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextSession = new AtomicInteger(0x5E55_0001), snapshots = new AtomicInteger();
    private final long timelineStart;
    private volatile boolean[] lastEventMatrix;
    private volatile boolean noFonts;
    private ServerSocket server;

    public EboBox(int port, String login, String password, List<Camera> cameras, List<IO> ios) {
        this("127.0.0.1", port, login, password, cameras, ios);
    }

    public EboBox(String bind, int port, String login, String password, List<Camera> cameras, List<IO> ios) {
        this.bind = bind;
        this.requestedPort = port;
        this.login = login;
        this.password = password;
        for (Camera c : cameras) this.cameras.put(c.id(), c);
        for (IO io : ios) {
            this.ios.put(io.id(), io);
            ioValues.put(io.id(), io.value());
        }
        long start = wallClockNow() - HISTORY_MS;
        timelineStart = start - Math.floorMod(start, IMAGE_PERIOD_MS);
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    public static List<Camera> defaultCameras() {
        return List.of(new Camera(1, "Entrance", 11), new Camera(2, "Parking", 15), new Camera(3, "Garage", 3));
    }

    public static List<IO> defaultIOs() {
        return List.of(new IO(1, "Light", 0, 5, 0), new IO(2, "Temperature", 3, 1, 21.5));
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(bind), requestedPort));
        ServerSocket s = server;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Connection c = new Connection(s.accept());
                    connections.add(c);
                    if (s.isClosed()) c.close(); // accepted while stop() was closing the others
                    Thread ct = new Thread(c, "EboBox-client");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) { /* closed */ }
            }
        }, "EboBox-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        for (Connection c : connections) c.close();
    }

    public int getPort() { return server.getLocalPort(); }
    /** Client connections currently open (main and real-time ones). */
    public int getOpenConnectionCount() { return connections.size(); }
    /** CAMERA_PILOTING requests received, in order. */
    public List<Piloting> getPilotingCommands() { return new ArrayList<>(pilotings); }
    /** Last GET_IMAGE or real-time start for that camera id, or null. */
    public ImageRequest getLastImageRequest(int cameraId) { return lastRequests.get(cameraId); }
    /** Current value of an IO, or null for an unknown id. */
    public Double getIoValue(int id) { return ioValues.get(id); }
    /** Changes an IO value as the box itself would (e.g. an input switching). */
    public void setIoValue(int id, double value) { if (ios.containsKey(id)) ioValues.put(id, value); }
    /** Last SET_EVENT_MATRIX received, 1200 cells row by row (30 rows of 40), or null. */
    public boolean[] getLastEventMatrix() { boolean[] m = lastEventMatrix; return m == null ? null : m.clone(); }
    /** Snapshot file made by CAPTURE, or null. */
    public byte[] getSnapshot(String name) { byte[] f = files.get(name); return f == null ? null : f.clone(); }
    /** Date (local wall-clock epoch ms) of image 0 of every camera's timeline; image n is n seconds later. */
    public long getTimelineStart() { return timelineStart; }
    /** Now as the client counts dates: local wall-clock time as epoch ms. */
    public static long wallClockNow() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private final Object writeLock = new Object();
        private final Set<Integer> sessions = new HashSet<>();
        private final Map<Integer, boolean[]> matrices = new HashMap<>();
        private volatile int streamGeneration;
        private boolean loggedIn;
        private byte[] file;
        private int fileOffset;

        Connection(Socket socket) { this.socket = socket; }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (request(in)) { }
            } catch (IOException | RuntimeException e) {
                // client went away, or the box was stopped
            } finally {
                close();
                connections.remove(this);
            }
        }

        void close() {
            streamGeneration++;
            try { socket.close(); } catch (IOException ignored) { }
        }

        void send(byte[] message) throws IOException {
            synchronized (writeLock) {
                OutputStream out = socket.getOutputStream();
                out.write(message);
                out.flush();
            }
        }

        /** Reads one request and answers it; false when the connection must end. */
        private boolean request(DataInputStream in) throws IOException {
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(h);
            byte[] magic = new byte[4];
            in.readFully(magic);
            String m = new String(magic, java.nio.charset.StandardCharsets.ISO_8859_1);
            if (!m.equals("oboo") && !m.equals("ebli")) return fail("bad magic " + m);
            header.write(magic);
            header.write(in.readUnsignedByte());
            int flag = in.readUnsignedByte();
            header.write(flag);
            int session = 0;
            if (flag == 1) header.writeInt(session = in.readInt());
            int nature = in.readUnsignedByte();
            header.write(nature);
            byte[] echo = h.toByteArray();
            boolean open = nature == 0 || nature == 5 || nature == 7 || nature == 8 || nature == 24;
            boolean sessionHeader = nature == 23 || nature == 33 || nature >= 38 && nature <= 40 || nature == 43 || nature == 44;
            if (!open && !loggedIn) return fail("request " + nature + " before a successful CONNECT");
            if (sessionHeader && (flag != 1 || !sessions.contains(session)))
                return fail("request " + nature + " without a session of this connection (" + flag + ", " + session + ")");
            if (!sessionHeader && flag != 0) return fail("request " + nature + " with a session header");
            Reply r = new Reply(echo);
            switch (nature) {
                case 5 -> { // INFOS_VERSION: client app id and version, then ours
                    in.readFully(new byte[4]);
                    r.write(NATURE); r.write(MAJOR); r.write(MINOR); r.write(BUILD);
                }
                case 8 -> r.write(BRAND);
                case 7 -> r.writeUTF("STAND-IN " + MAJOR + "." + MINOR + "." + BUILD);
                case 0 -> { // CONNECT
                    String l = in.readUTF(), p = in.readUTF();
                    loggedIn = l.equals(login) && p.equals(password);
                    r.writeBoolean(loggedIn);
                }
                case 42 -> { // IO_LIST
                    r.writeShort(ios.size());
                    for (IO io : ios.values()) {
                        r.writeInt(io.id()); r.writeUTF(io.name()); r.writeInt(io.type()); r.writeInt(io.rights());
                    }
                }
                case 3 -> { // SESSION: 0 opens (with a random int), 1 closes the given id
                    int control = in.readUnsignedByte(), value = in.readInt();
                    if (control == 0) sessions.add(value = nextSession.getAndIncrement());
                    else sessions.remove(value);
                    r.write(control); r.writeInt(value);
                }
                case 4 -> { // CAMERA_LIST
                    r.writeShort(cameras.size());
                    for (Camera c : cameras.values()) { r.writeInt(c.id()); r.writeUTF(c.name()); r.writeInt(c.rights()); }
                }
                case 23 -> getImage(in, r, matrices.get(session));
                case 10 -> { // CAMERA_PILOTING: header echo only
                    Piloting p = new Piloting(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                    pilotings.add(p);
                    pilot(p);
                }
                case 40 -> { // CAPTURE: a snapshot file of that camera at that date; "" = no data (no export right, no recordings, nothing recorded then)
                    int id = in.readInt();
                    long date = in.readLong();
                    Camera c = cameras.get(id);
                    String name = "";
                    if (c != null && (c.rights() & 10) == 10 && date >= timelineStart) {
                        name = "snapshot-" + id + "-" + snapshots.incrementAndGet() + ".jpg";
                        files.put(name, render(c, SNAPSHOT_W, SNAPSHOT_H, 500, 500, 1, date, false, null, 90));
                    }
                    r.writeUTF(name);
                }
                case 38 -> { // GET_FILE_BEGIN: first chunk; n = 0 (then no checksum, as the client reads none) if unknown
                    file = files.get(in.readUTF());
                    fileOffset = 0;
                    if (file == null) r.writeInt(0);
                    else chunk(r);
                }
                case 39 -> chunk(r); // GET_FILE_NEXT_END: next chunk, n = 0 at the end
                case 33 -> { // SET_EVENT_MATRIX: 150 bytes, MSB first, 30 rows of 40 cells
                    byte[] bits = new byte[150];
                    in.readFully(bits);
                    boolean[] cells = new boolean[1200];
                    for (int i = 0; i < cells.length; i++) cells[i] = (bits[i / 8] >> (7 - i % 8) & 1) != 0;
                    matrices.put(session, cells);
                    lastEventMatrix = cells;
                }
                case 43 -> { // IO_GET: valid, format, value as a little-endian double
                    IO io = ios.get(in.readInt());
                    boolean valid = io != null && (io.rights() & 1) != 0;
                    r.writeBoolean(valid);
                    if (valid) {
                        r.write((io.type() & 2) != 0 ? 1 : 0);
                        r.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(ioValues.get(io.id())).array());
                    }
                }
                case 44 -> { // IO_SET: id, type & 2, big-endian double; header echo only
                    IO io = ios.get(in.readInt());
                    in.readUnsignedByte();
                    double value = in.readDouble();
                    if (io != null && (io.rights() & 4) != 0 && (io.type() & 1) == 0) ioValues.put(io.id(), value);
                }
                case 24 -> { // real-time stream: start (1) or stop (0); frames go out until stop or close
                    in.readUnsignedByte(); in.readUnsignedByte();
                    int id = in.readInt(), action = in.readUnsignedByte();
                    ImageRequest q = new ImageRequest(id, true, 0, 0, 0, in.readShort(), in.readShort(), in.readShort(),
                            in.readShort(), in.readShort(), in.readShort(), in.readUnsignedByte());
                    int generation = ++streamGeneration;
                    if (action == 1) {
                        lastRequests.put(id, q);
                        Thread t = new Thread(() -> stream(generation, echo, q), "EboBox-stream");
                        t.setDaemon(true);
                        t.start();
                    }
                    return true;
                }
                default -> { return fail("unknown request " + nature); }
            }
            send(r.bytes());
            return true;
        }

        private void getImage(DataInputStream in, Reply r, boolean[] matrix) throws IOException {
            in.readUnsignedByte();
            int id = in.readInt(), ref = in.readInt(), mode = in.readUnsignedByte();
            ImageRequest q = new ImageRequest(id, false, mode, ref, in.readLong(), in.readShort(), in.readShort(),
                    in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readUnsignedByte());
            lastRequests.put(q.cameraId(), q);
            Camera c = cameras.get(q.cameraId());
            long n = c == null || (c.rights() & 1) == 0 || mode != 0 && (c.rights() & 2) == 0 ? -1
                    : locate(c, mode, q.imageRef(), q.date(), matrix);
            if (n < 0) {
                r.write(0); // no image
                return;
            }
            long date = mode == 0 ? wallClockNow() : dateOf(n);
            int w = size(q.width(), 640), h = size(q.height(), 480);
            byte[] jpeg = render(c, w, h, q.centerX(), q.centerY(), q.zoom(), date, mode != 0 && isEvent(c, n, null),
                    mode == 0 ? "LIVE" : null, q.quality());
            r.write(1); r.write(1); r.writeInt((int) n + 1); r.writeLong(date); r.writeShort(w); r.writeShort(h);
            r.write(1); r.writeShort(0); r.writeShort(0); r.writeInt(jpeg.length); r.write(jpeg);
        }

        private void chunk(Reply r) throws IOException {
            int n = file == null ? 0 : Math.min(CHUNK, file.length - fileOffset);
            int sum = 0;
            r.writeInt(n);
            if (n > 0) {
                r.write(file, fileOffset, n);
                for (int i = fileOffset; i < fileOffset + n; i++) sum += file[i];
                fileOffset += n;
            } else file = null;
            r.write(sum & 0xff); // 8-bit sum of the chunk (the client reads it but does not check it)
        }

        private void stream(int generation, byte[] header, ImageRequest q) {
            try {
                Camera c = cameras.get(q.cameraId());
                if (c == null || (c.rights() & 1) == 0) { // 02 stream does not exist, 03 no rights
                    send(concat(header, new byte[] {(byte) (c == null ? 2 : 3)}));
                    return;
                }
                int w = size(q.width(), 640), h = size(q.height(), 480);
                while (streamGeneration == generation) {
                    long date = wallClockNow();
                    byte[] jpeg = render(c, w, h, q.centerX(), q.centerY(), q.zoom(), date, false, "LIVE", q.quality());
                    Reply r = new Reply(header);
                    r.write(1); r.write(1); r.writeLong(date); r.writeShort(w); r.writeShort(h);
                    r.write(1); r.writeShort(0); r.writeShort(0); r.writeInt(jpeg.length); r.write(jpeg);
                    synchronized (writeLock) {
                        if (streamGeneration != generation) return;
                        send(r.bytes());
                    }
                    Thread.sleep(FRAME_MS);
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        private boolean fail(String why) {
            System.err.println("EboBox: " + why + ", closing the connection");
            return false;
        }
    }

    /** Timeline index answering a GET_IMAGE mode, or -1 when there is no image. */
    private long locate(Camera c, int mode, int imageRef, long date, boolean[] matrix) {
        long last = Math.floorDiv(wallClockNow() - timelineStart, IMAGE_PERIOD_MS);
        long cur = imageRef > 0 && imageRef - 1 <= last ? imageRef - 1 : -1;
        long atOrBefore = Math.floorDiv(date - timelineStart, IMAGE_PERIOD_MS);
        long atOrAfter = -Math.floorDiv(timelineStart - date, IMAGE_PERIOD_MS);
        long n = switch (mode) {
            case 0 -> last;
            case 1 -> cur >= 0 ? cur + 1 : atOrBefore + 1;
            case 2 -> cur >= 0 ? cur - 1 : atOrAfter - 1;
            case 3 -> {
                long i = Math.max(0, (cur >= 0 ? cur : atOrBefore) + 1);
                while (i <= last && !isEvent(c, i, matrix)) i++;
                yield i;
            }
            case 4 -> {
                long i = Math.min(last, (cur >= 0 ? cur : atOrAfter) - 1);
                while (i >= 0 && !isEvent(c, i, matrix)) i--;
                yield i;
            }
            case 5 -> Math.max(0, atOrAfter);
            case 7 -> Math.min(last, atOrBefore);
            case 9 -> -Math.floorDiv(-Math.max(0, atOrAfter), SKIP_EVERY) * SKIP_EVERY;
            case 8 -> Math.floorDiv(Math.min(last, atOrBefore), SKIP_EVERY) * SKIP_EVERY;
            default -> -1;
        };
        return n >= 0 && n <= last ? n : -1;
    }

    private long dateOf(long n) { return timelineStart + n * IMAGE_PERIOD_MS; }

    /** Every EVENT_EVERY-th image; with a matrix, only when the moving object is in a selected cell. */
    private boolean isEvent(Camera c, long n, boolean[] matrix) {
        if (n % EVENT_EVERY != 0) return false;
        if (matrix == null) return true;
        double[] p = objectAt(c, dateOf(n));
        int col = Math.min(39, Math.max(0, (int) (p[0] * 40 / 1000))), row = Math.min(29, Math.max(0, (int) (p[1] * 30 / 1000)));
        return matrix[row * 40 + col];
    }

    /** Position (0..1000) of the moving object a camera sees at a date. */
    private static double[] objectAt(Camera c, long date) {
        double t = date / 1000.0, phase = c.id() * 1.7;
        return new double[] {500 + 380 * Math.sin(2 * Math.PI * t / 40 + phase), 500 + 300 * Math.sin(2 * Math.PI * t / 27 + phase / 2)};
    }

    private void pilot(Piloting p) {
        Camera c = cameras.get(p.cameraId());
        if (c == null || !c.ptz()) return;
        double[] s = ptzState.computeIfAbsent(c.id(), k -> new double[] {500, 500, 1});
        synchronized (s) {
            if (p.mode() == 0) { // centre the view on x,y of the current picture
                s[0] = Math.max(0, Math.min(1000, s[0] + (p.x() - 500) / s[2]));
                s[1] = Math.max(0, Math.min(1000, s[1] + (p.y() - 500) / s[2]));
            } else if (p.mode() == 1) { // relative zoom, -1000..1000 halves..doubles
                s[2] = Math.max(1, Math.min(8, s[2] * Math.pow(2, p.z() / 1000.0)));
            }
        }
    }

    private static int size(int requested, int fallback) {
        return requested <= 0 ? fallback : Math.max(16, Math.min(2048, requested));
    }

    /** Draws the camera's picture at a date (centre 0..1000, digital zoom 1..20) and encodes it as JPEG. */
    private byte[] render(Camera c, int w, int h, int cx, int cy, int zoom, long date, boolean event, String label,
                          int quality) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform screen = g.getTransform();
        double z = Math.max(1, Math.min(20, zoom));
        g.translate(w / 2.0, h / 2.0);
        g.scale(w * z / 1000, h * z / 1000);
        g.translate(-(cx <= 0 ? 500 : cx), -(cy <= 0 ? 500 : cy));
        double[] ptz = c.ptz() ? ptzState.get(c.id()) : null;
        if (ptz != null) synchronized (ptz) {
            g.translate(500, 500);
            g.scale(ptz[2], ptz[2]);
            g.translate(-ptz[0], -ptz[1]);
        }
        g.setColor(Color.DARK_GRAY);
        g.fillRect(-1000, -1000, 3000, 3000);
        g.setColor(Color.getHSBColor(c.id() * 0.17f % 1, 0.4f, 0.55f));
        g.fillRect(0, 0, 1000, 1000);
        g.setColor(Color.getHSBColor(c.id() * 0.17f % 1, 0.3f, 0.35f));
        g.fillRect(0, 650, 1000, 350); // ground
        for (int i = 0; i < 3; i++) g.fillRect(120 + i * 300, 400 - 60 * ((c.id() + i) % 3), 160, 250 + 60 * ((c.id() + i) % 3));
        g.setStroke(new BasicStroke(2f));
        g.setColor(new Color(255, 255, 255, 70));
        for (int i = 100; i < 1000; i += 100) { g.drawLine(i, 0, i, 1000); g.drawLine(0, i, 1000, i); }
        double[] p = objectAt(c, date);
        g.setColor(Color.YELLOW);
        g.fillOval((int) p[0] - 40, (int) p[1] - 40, 80, 80);
        if (event) {
            g.setColor(Color.RED);
            g.setStroke(new BasicStroke(8f));
            g.drawRect((int) p[0] - 60, (int) p[1] - 60, 120, 120);
        }
        g.setTransform(screen);
        int fs = Math.max(8, Math.min(h / 12, w / 24));
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRect(0, 0, w, fs * 2 + 10);
        g.fillRect(0, h - fs - 10, w, fs + 10);
        String dateText = DATE_TEXT.format(Instant.ofEpochMilli(date).atOffset(ZoneOffset.UTC));
        if (w < 320) dateText = dateText.substring(0, 19);
        String title = c.name() + (label != null ? "  " + label : "") + (event ? "  EVENT" : "");
        g.setColor(Color.WHITE);
        text(g, title, 4, 4, fs);
        text(g, dateText, 4, h - fs - 5, fs);
        if (event) { g.setColor(Color.RED); g.fillRect(w - fs - 4, 4, fs, fs); }
        g.dispose();
        float q = quality <= 0 ? 0.75f : Math.max(0.1f, Math.min(1f, quality / 100f));
        for (;; q = Math.max(0.05f, q - 0.1f)) {
            byte[] jpeg = jpeg(img, q);
            if (jpeg.length <= MAX_JPEG && indexOf(jpeg, STREAM_HEADER) < 0 || q <= 0.05f) return jpeg;
        }
    }

    /** Text with its top-left corner at x,y, fs pixels high; simple 3x5 blocks when no font can be used. */
    private void text(Graphics2D g, String s, int x, int y, int fs) {
        if (!noFonts) {
            try {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
                g.drawString(s, x, y + fs * 4 / 5);
                return;
            } catch (Throwable t) {
                noFonts = true;
            }
        }
        int b = Math.max(1, fs / 5);
        for (char ch : s.toCharArray()) {
            int k = GLYPH_CHARS.indexOf(ch), glyph = k >= 0 ? GLYPHS[k] : ch == ' ' ? 0 : 077777;
            for (int bit = 0; bit < 15; bit++)
                if ((glyph >> (14 - bit) & 1) != 0) g.fillRect(x + bit % 3 * b, y + bit / 3 * b, b, b);
            x += 4 * b;
        }
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** A reply: the echoed request header, then big-endian fields. */
    private static final class Reply extends DataOutputStream {
        Reply(byte[] header) {
            super(new ByteArrayOutputStream());
            ((ByteArrayOutputStream) out).writeBytes(header);
        }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1", login = "demo", password = "demo";
        int port = 30001;
        List<Camera> cams = new ArrayList<>();
        List<IO> ioList = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--bind" -> bind = v;
                case "--login" -> login = v;
                case "--password" -> password = v;
                case "--camera" -> {
                    int k = v.lastIndexOf(':');
                    cams.add(new Camera(cams.size() + 1, v.substring(0, k), Integer.parseInt(v.substring(k + 1))));
                }
                case "--io" -> {
                    String[] f = v.split(":");
                    int n = f.length;
                    String name = v.substring(0, v.length() - f[n - 1].length() - f[n - 2].length() - f[n - 3].length() - 3);
                    ioList.add(new IO(ioList.size() + 1, name, Integer.parseInt(f[n - 3]), Integer.parseInt(f[n - 2]),
                            Double.parseDouble(f[n - 1])));
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (cams.isEmpty() && ioList.isEmpty()) {
            cams.addAll(defaultCameras());
            ioList.addAll(defaultIOs());
        }
        EboBox box = new EboBox(bind, port, login, password, cams, ioList);
        box.start();
        System.out.println("EboBox listening on " + bind + ":" + box.getPort() + " (login " + login + ", "
                + cams.size() + " cameras, " + ioList.size() + " IOs)");
        Thread.currentThread().join();
    }
}
