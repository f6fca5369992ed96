// Stand-in for the update server (https://updates.example) on 127.0.0.1. /android-update.php answers
// the version manifest for the package asked about, offering version code 21; /android-download.php
// ?release=… serves that release's bytes, honouring Range (206 with Content-Range, 416 past the end)
// and If-Range. The release is an unsigned archive the stand-in makes itself at start, with its size
// and SHA-256 announced in the manifest: it is no installable package of the app, so the app's
// package check (AppUpdates.verify) refuses the file, as it must.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class UpdateServer {
    static final String PACKAGE = "ir.renrovel.app", VERSION = "1.0.12";
    static final int CODE = 21;
    /** The maker's certificate the manifest names; the stand-in's archive is not signed with it. */
    static final String CERT = "1c39feb79785e6e4da1100884807c925d9b726ad2d35d80fa9a7c724cd97c6eb";

    final HttpServer server;
    public final String release, sha256;
    /** The release's bytes as served. */
    public final byte[] bytes;
    /** The Range header of each download request, "" when none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** When set, the next download's body stops after this many bytes (a line cut mid-way). */
    public volatile long dropAfter = -1;

    UpdateServer() throws Exception {
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        release = hex(id);
        bytes = archive();
        sha256 = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "updates"); t.setDaemon(true); return t; }));
        server.createContext("/android-update.php", this::manifest);
        server.createContext("/android-download.php", this::download);
    }

    public static UpdateServer start() throws Exception {
        UpdateServer updates = new UpdateServer();
        updates.server.start();
        return updates;
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Opens a connection for a URL of the update host here instead: same path and query. */
    public HttpURLConnection open(URL url) throws IOException { return (HttpURLConnection) new URL(address() + url.getFile()).openConnection(); }

    /** An unsigned archive: the release's manifest and a body of bytes drawn from the release id. */
    byte[] archive() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + PACKAGE + "\" versionCode=\"" + CODE + "\" versionName=\"" + VERSION + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = release.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 6000; i++) zip.write(block = digest.digest(block));
        }
        return out.toByteArray();
    }

    void manifest(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            long installed = 0;
            String pkg = "";
            for (String pair : query.split("&")) {
                if (pair.startsWith("version_code=")) installed = Long.parseLong(pair.substring(13));
                if (pair.startsWith("package=")) pkg = pair.substring(8);
            }
            if (!PACKAGE.equals(pkg)) { Site.send(exchange, 404, new JSONObject().put("ok", false).put("error", "unknown package")); return; }
            JSONObject r = new JSONObject().put("version_code", CODE).put("version_name", VERSION).put("size", bytes.length)
                    .put("min_sdk", 26).put("target_sdk", 34).put("sha256", sha256).put("certificate_sha256", CERT).put("package_name", PACKAGE)
                    .put("download_url", "/android-download.php?release=" + release).put("release_notes", "به‌روزرسانی از نسخهٔ " + installed + " به " + CODE);
            Site.send(exchange, 200, new JSONObject().put("ok", true).put("schema_version", 1).put("package_name", PACKAGE)
                    .put("minimum_supported_version_code", 0).put("latest_version_code", CODE)
                    .put("update_required", false).put("update_available", installed < CODE).put("update_supported", true).put("release", r));
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery(), range = exchange.getRequestHeaders().getFirst("Range"), ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        if (!("release=" + release).equals(query)) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
        ranges.add(range == null ? "" : range);
        String tag = "\"" + sha256 + "\"";
        exchange.getResponseHeaders().set("ETag", tag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        long first = 0, size = bytes.length;
        boolean partial = false;
        // Only an open-ended "bytes=N-" is honoured, and only while the If-Range tag is this release.
        if (range != null && range.matches("bytes=[0-9]+-") && (ifRange == null || ifRange.equals(tag))) {
            first = Long.parseLong(range.substring(6, range.length() - 1));
            if (first >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + (size - 1) + "/" + size);
            partial = true;
        }
        // A cut line: the body ends early, sent without a length (chunked) so the end is seen at once.
        long drop = dropAfter;
        dropAfter = -1;
        int length = (int) (drop >= 0 ? Math.min(drop, size - first) : size - first);
        exchange.sendResponseHeaders(partial ? 206 : 200, drop >= 0 ? 0 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, (int) first, length);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
