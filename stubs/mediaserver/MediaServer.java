/*
 * Stand-in media server (not part of the app): it plays the part of the remote hosts that the app's
 * track lists name, on this machine. It serves the audio files of its folder, one path that answers
 * text/html (/page.ogg, which the downloader must refuse), the podcast RSS feed (/podcast.xml), a
 * looping live stream (/stream) and a SHOUTcast v1 status line (/7.html) computed from the stream's
 * real connections, with bitrate and title from server.properties.
 *
 * Start: java stubs/mediaserver/MediaServer.java [port] [folder]   (defaults 8777, stubs/mediaserver)
 * Tests start it in-process with MediaServer.start(port, folder) and stop it with stop().
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer {
    public static final int PORT = 8777;

    private final HttpServer server;
    private final File folder;
    private final Properties settings = new Properties();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** Open /stream connections, by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;
    private volatile boolean online = true;

    private MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        File properties = new File(folder, "server.properties");
        if (properties.exists()) {
            try (InputStream in = new FileInputStream(properties)) {
                settings.load(in);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static MediaServer start(int port, File folder) throws IOException {
        return new MediaServer(port, folder);
    }

    public void stop() {
        server.stop(0);
    }

    /** How often a path has been asked for. */
    public int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** The stream's status as /7.html reports it. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/stream")) {
                sendStream(exchange);
            } else if (path.equals("/page.ogg")) {
                send(exchange, 200, "text/html", "<html><body>Not audio</body></html>");
            } else {
                sendFile(exchange, path.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        int current;
        int unique;
        synchronized (listeners) {
            current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            unique = listeners.size();
        }
        String line = current + "," + (online ? 1 : 0) + "," + peakListeners + ","
                + settings.getProperty("maxListeners", "32") + "," + unique + ","
                + settings.getProperty("bitrate", "64") + "," + settings.getProperty("title", "");
        send(exchange, 200, "text/html",
                "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>");
    }

    /** Sends the stream's audio over and over until the listener goes away. */
    private void sendStream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] audio = Files.readAllBytes(new File(folder, settings.getProperty("streamFile", "tone.ogg")).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", settings.getProperty("title", ""));
        exchange.getResponseHeaders().set("icy-br", settings.getProperty("bitrate", "64"));
        exchange.sendResponseHeaders(200, 0);
        synchronized (listeners) {
            listeners.merge(client, 1, Integer::sum);
            int current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            peakListeners = Math.max(peakListeners, current);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int offset = 0; offset < audio.length; offset += 4096) {
                    out.write(audio, offset, Math.min(4096, audio.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up.
        } finally {
            synchronized (listeners) {
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile() || name.endsWith(".java")
                || name.endsWith(".properties")) {
            send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml" : "audio/ogg");
        exchange.sendResponseHeaders(200, data.length);
        // Large files go out slowly, as from a far host, so that a download can be watched and cancelled.
        boolean slow = data.length > 20000;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < data.length; offset += 2048) {
                out.write(data, offset, Math.min(2048, data.length - offset));
                out.flush();
                if (slow) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/mediaserver");
        start(port, folder);
        System.out.println("Media server on http://localhost:" + port + "/ serving " + folder);
        Thread.currentThread().join();
    }
}
