// Stand-in for the public web as the device reaches it (the network's part, as a router would be):
// https requests of this JVM to the hosts a test names are served by a page server on 127.0.0.1,
// and https requests to any other host are refused, so nothing leaves the machine. Pages (and the
// images other stand-ins make) are kept in memory by path, as they are published.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class PublicWeb {
    static PublicWeb running;
    final HttpServer server;
    final Set<String> hosts = ConcurrentHashMap.newKeySet();
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();

    PublicWeb() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "public-web"); t.setDaemon(true); return t; }));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] page = pages.get(path), body = page == null ? "not found".getBytes(StandardCharsets.UTF_8) : page;
            exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : types.get(path));
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The one page server of this JVM, routing https to it from the first call on. */
    public static synchronized PublicWeb start() throws IOException {
        if (running != null) return running;
        running = new PublicWeb();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!running.hosts.contains(url.getHost())) throw new IOException("no route to " + url.getHost() + " from the test network");
                return new URL("http://127.0.0.1:" + running.server.getAddress().getPort() + url.getFile()).openConnection();
            }
        });
        return running;
    }

    /** Serves html at https://host/path. */
    public void publish(String host, String path, String html) { publish(host, path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

    /** Serves body of this content type at https://host/path. */
    public void publish(String host, String path, String type, byte[] body) { hosts.add(host); types.put(path, type); pages.put(path, body); }
}
