// Stand-in for the S3 storage API and its public CDN hosts: one local HTTP server storing objects by key; not the real service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the requests that {@link HttpsRedirect} sends to http://127.0.0.1:port/host/path.
 * The first path segment is the original host. Objects are stored by key only, whatever the host
 * or bucket:
 * - a path-style S3 API host (s3.amazonaws.com, s3.region.amazonaws.com, s3-region.amazonaws.com):
 *   the key is the path after the bucket segment;
 * - any other host (bucket.s3...amazonaws.com, the CDN hosts): the key is the whole path.
 * So a PUT to https://bucket.s3.eu-west-2.amazonaws.com/u/p/a.html and a GET of
 * https://cdn.tourhost.example/u/p/a.html meet at key "u/p/a.html".
 */
public class StorageServer {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Keys whose PUT is answered 403 AccessDenied, as the storage answers a write it refuses. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;

    /** Starts on an ephemeral port of 127.0.0.1. */
    public void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "storage-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public byte[] get(String key) {
        return objects.get(key);
    }

    public void put(String key, byte[] data) {
        objects.put(key, data);
    }

    public Set<String> keys() {
        return new TreeSet<>(objects.keySet());
    }

    /** The object key for a request to host with the given decoded path (starting with "/"). */
    static String keyFor(String host, String path) {
        String h = host.toLowerCase();
        String key = path.startsWith("/") ? path.substring(1) : path;
        boolean pathStyle = h.endsWith(".amazonaws.com") && (h.startsWith("s3.") || h.startsWith("s3-"));
        if (pathStyle) {
            int slash = key.indexOf('/');
            // A path-style request naming only the bucket gets the empty key, looked up as an
            // object, where S3 would treat it as a bucket request such as a listing.
            key = slash < 0 ? "" : key.substring(slash + 1);
        }
        return key;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String full = exchange.getRequestURI().getPath();
            String rest = full.startsWith("/") ? full.substring(1) : full;
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String key = keyFor(host, slash < 0 ? "/" : rest.substring(slash));
            String method = exchange.getRequestMethod();
            // No request signature or credentials are checked: every PUT is stored unless its key
            // is in refused, whereas S3 rejects unsigned or badly signed writes.
            if (method.equals("PUT")) {
                byte[] body = readAll(exchange.getRequestBody());
                if (refused.contains(key)) {
                    sendError(exchange, 403, "AccessDenied", key);
                    return;
                }
                String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                if ((sha != null && sha.startsWith("STREAMING-"))
                        || (encoding != null && encoding.contains("aws-chunked"))) {
                    body = decodeAwsChunked(body);
                }
                objects.put(key, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET")) {
                byte[] body = objects.get(key);
                if (body == null) {
                    sendError(exchange, 404, "NoSuchKey", key);
                    return;
                }
                // Content-Type comes from the key's extension, not from the Content-Type sent with
                // the PUT, which S3 stores and returns.
                String type = contentType(key);
                if (type != null) {
                    exchange.getResponseHeaders().set("Content-Type", type);
                }
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                // A Range header is ignored and the whole object comes back as 200, where S3
                // answers a range with 206 and only those bytes.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // HEAD, DELETE and every other method get 501 here, though S3 supports them.
                sendError(exchange, 501, "NotImplemented", method);
            }
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code, String what) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + what.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String contentType(String key) {
        String lower = key.toLowerCase();
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".js")) {
            return "application/javascript";
        }
        return URLConnection.guessContentTypeFromName(lower);
    }

    /**
     * Decodes an aws-chunked body: chunks of "hex-size;chunk-signature=sig\r\n" + data + "\r\n",
     * ending with a chunk of size 0 (and optional trailers, which are dropped).
     */
    static byte[] decodeAwsChunked(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        int pos = 0;
        while (pos < in.length) {
            int lineEnd = indexOfCrlf(in, pos);
            if (lineEnd < 0) {
                throw new IOException("aws-chunked: chunk header without CRLF at " + pos);
            }
            String header = new String(in, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            // The chunk-signature after ';' is dropped unchecked; S3 rejects a chunk whose
            // signature does not match.
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) {
                break;
            }
            if (pos + size > in.length) {
                throw new IOException("aws-chunked: chunk of " + size + " bytes is cut short");
            }
            out.write(in, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
