// Stand-in for the Wi-Fi 360 camera: JSON commands over TCP and its photos over HTTP, with panoramas it draws itself; not the real device.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The camera on 127.0.0.1. Control port (default 7878): each request is a JSON object
 * {"msg_id":N,"token":T[,"param":P]}; each answer and notice is written and flushed on its own.
 * - 257 opens a session: {"rval":0,"msg_id":257,"param":token}.
 * - Every other request must carry that token, or it is answered {"rval":-4,"msg_id":N}.
 * - 4611, 4872: acknowledged {"rval":0,"msg_id":N}.
 * - 4864: acknowledged, then a photo is taken and {"msg_id":8193,"param":"C:\\DCIM\\100MEDIA\\IMG_nnnn.JPG"}
 *   is sent.
 * - 4918 with param v (1..6): sets bracketing to +-0.5*v EV, acknowledged.
 * - 5029: acknowledged, then three photos are taken at -0.5*v, 0 and +0.5*v EV (darkest first) and
 *   one 8193 notice is sent for each. Without a 4918 first it is answered with rval -1.
 * - Any other msg_id: {"rval":-1,"msg_id":N}.
 * Image port (default 50422): GET /100MEDIA/IMG_nnnn.JPG serves the photo named by the third and
 * fourth backslash-separated parts of its path. Photos are 512x256 equirectangular JPEGs of a
 * drawn room; each capture turns the scene a little, so successive photos differ, while the three
 * shots of one bracket show the same view.
 */
public class CameraDevice {

    public static final int CONTROL_PORT = 7878;
    public static final int IMAGE_PORT = 50422;
    public static final int WIDTH = 512;
    public static final int HEIGHT = 256;
    static final String FOLDER = "100MEDIA";
    /** Time between an answer and the notices that follow it, and between notices. */
    static final long CAPTURE_MILLIS = 150;

    private static final Pattern FIELD = Pattern.compile(
            "\"(msg_id|token|param)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9]+)");

    private final int controlPort;
    private final int imagePort;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> photoPaths = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();
    private ServerSocket controlServer;
    private HttpServer imageServer;
    private volatile int token = -1;
    private volatile Integer bracketing;
    private int shots;
    private int captures;

    public CameraDevice() {
        this(CONTROL_PORT, IMAGE_PORT);
    }

    public CameraDevice(int controlPort, int imagePort) {
        this.controlPort = controlPort;
        this.imagePort = imagePort;
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        imageServer = HttpServer.create(new InetSocketAddress(loopback, imagePort), 0);
        imageServer.createContext("/", this::serveImage);
        imageServer.start();
        controlServer = new ServerSocket();
        controlServer.setReuseAddress(true);
        controlServer.bind(new InetSocketAddress(loopback, controlPort));
        Thread accept = new Thread(this::acceptLoop, "camera-standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        try {
            if (controlServer != null) {
                controlServer.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        if (imageServer != null) {
            imageServer.stop(0);
        }
        controlServer = null;
        imageServer = null;
    }

    public int controlPort() {
        return controlServer.getLocalPort();
    }

    public int imagePort() {
        return imageServer.getAddress().getPort();
    }

    /** Every request received, as its JSON text, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The path of every photo announced with 8193, in order. */
    public List<String> photoPaths() {
        synchronized (photoPaths) {
            return new ArrayList<>(photoPaths);
        }
    }

    /** The JPEG served for folder/file, or null. */
    public byte[] image(String folder, String file) {
        return images.get(folder + "/" + file);
    }

    private void acceptLoop() {
        ServerSocket server = controlServer;
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                Thread t = new Thread(() -> session(s), "camera-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                String request;
                while ((request = nextObject(pending)) != null) {
                    requests.add(request);
                    answer(request, out);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            clients.remove(s);
        }
    }

    /** Removes and returns the first complete top-level JSON object in buf, or null. */
    static String nextObject(StringBuilder buf) {
        int start = buf.indexOf("{");
        if (start < 0) {
            buf.setLength(0);
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                String object = buf.substring(start, i + 1);
                buf.delete(0, i + 1);
                return object;
            }
        }
        return null;
    }

    private void answer(String request, OutputStream out) throws IOException, InterruptedException {
        Integer msgId = null;
        Integer reqToken = null;
        String param = null;
        Matcher m = FIELD.matcher(request);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(2);
            if (m.group(1).equals("msg_id")) {
                msgId = Integer.valueOf(value);
            } else if (m.group(1).equals("token")) {
                reqToken = Integer.valueOf(value);
            } else {
                param = value;
            }
        }
        if (msgId == null) {
            return;
        }
        if (msgId == 257) {
            token = 1 + random.nextInt(999);
            bracketing = null;
            send(out, "{\"rval\":0,\"msg_id\":257,\"param\":" + token + "}");
            return;
        }
        if (reqToken == null || reqToken != token) {
            send(out, "{\"rval\":-4,\"msg_id\":" + msgId + "}");
            return;
        }
        switch (msgId) {
            case 4611:
            case 4872:
                send(out, ack(msgId));
                break;
            case 4864:
                send(out, ack(msgId));
                Thread.sleep(CAPTURE_MILLIS);
                notice(out, takePhoto(nextCapture(), 0));
                break;
            case 4918:
                int value;
                try {
                    value = Integer.parseInt(param);
                } catch (NumberFormatException e) {
                    send(out, "{\"rval\":-1,\"msg_id\":4918}");
                    break;
                }
                bracketing = value;
                send(out, ack(msgId));
                break;
            case 5029:
                Integer v = bracketing;
                if (v == null) {
                    send(out, "{\"rval\":-1,\"msg_id\":5029}");
                    break;
                }
                send(out, ack(msgId));
                int capture = nextCapture();
                for (double ev : new double[]{-0.5 * v, 0, 0.5 * v}) {
                    Thread.sleep(CAPTURE_MILLIS);
                    notice(out, takePhoto(capture, ev));
                }
                break;
            default:
                send(out, "{\"rval\":-1,\"msg_id\":" + msgId + "}");
        }
    }

    private static String ack(int msgId) {
        return "{\"rval\":0,\"msg_id\":" + msgId + "}";
    }

    private void notice(OutputStream out, String path) throws IOException {
        photoPaths.add(path);
        send(out, "{\"msg_id\":8193,\"param\":\"" + path.replace("\\", "\\\\") + "\"}");
    }

    private static void send(OutputStream out, String message) throws IOException {
        synchronized (out) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private synchronized int nextCapture() {
        return ++captures;
    }

    /** Draws and stores one photo of the capture's view at the given exposure (EV) and returns its camera path. */
    private synchronized String takePhoto(int capture, double ev) throws IOException {
        shots++;
        String file = String.format("IMG_%04d.JPG", shots);
        images.put(FOLDER + "/" + file, jpeg(render(capture, ev)));
        return "C:\\DCIM\\" + FOLDER + "\\" + file;
    }

    /**
     * An equirectangular room: bright sky-lit window band, walls with darker pillars, a floor
     * getting darker towards the nadir and a very bright lamp. Scene radiance is linear; the
     * exposure scales it by 2^ev before clipping and gamma, so dark, normal and bright shots of
     * one scene differ as real brackets do.
     */
    static BufferedImage render(int shot, double ev) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        double gain = Math.pow(2, ev);
        int turn = (shot * 37) % WIDTH;
        for (int y = 0; y < HEIGHT; y++) {
            double lat = 0.5 - (y + 0.5) / HEIGHT; // 0.5 at the zenith, -0.5 at the nadir
            for (int x = 0; x < WIDTH; x++) {
                double lon = ((x + turn) % WIDTH + 0.5) / WIDTH; // 0..1 around
                double r;
                double g;
                double b;
                if (lat > 0.3) { // ceiling
                    r = g = b = 0.35 + 0.3 * (lat - 0.3);
                } else if (lat < -0.2) { // floor
                    double d = 0.25 + lat; // darker towards the nadir
                    r = 0.30 + d;
                    g = 0.20 + d * 0.8;
                    b = 0.12 + d * 0.5;
                } else { // walls
                    boolean window = (lon % 0.25) > 0.08 && (lon % 0.25) < 0.17 && lat > -0.05 && lat < 0.2;
                    boolean pillar = (lon % 0.125) < 0.012;
                    if (window) {
                        r = 2.4 + 1.5 * lat;
                        g = 2.6 + 1.5 * lat;
                        b = 3.0 + 1.5 * lat;
                    } else if (pillar) {
                        r = 0.08;
                        g = 0.07;
                        b = 0.06;
                    } else {
                        r = 0.55 + 0.2 * Math.sin(lon * 2 * Math.PI);
                        g = 0.50 + 0.2 * Math.sin(lon * 2 * Math.PI + 2);
                        b = 0.45 + 0.2 * Math.sin(lon * 2 * Math.PI + 4);
                    }
                }
                double dLon = Math.min(Math.abs(lon - 0.5), 1 - Math.abs(lon - 0.5));
                double dLat = lat - 0.42;
                if (dLon * dLon + dLat * dLat < 0.0009) { // lamp near the ceiling
                    r = g = b = 8.0;
                }
                img.setRGB(x, y, (tone(r * gain) << 16) | (tone(g * gain) << 8) | tone(b * gain));
            }
        }
        return img;
    }

    private static int tone(double linear) {
        double v = Math.pow(Math.max(0, Math.min(1, linear)), 1 / 2.2);
        return (int) Math.round(v * 255);
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestMethod().equals("GET")
                    ? images.get(path.startsWith("/") ? path.substring(1) : path) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
