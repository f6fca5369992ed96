/*
 * Reads the text of a public HTTPS page for a server command and posts it back through
 * app.securePost. dispatch validates and rate-limits the command, then on a worker thread tries
 * fetch, a plain HTTP read with same-host redirects checked by hand. Only if that yields nothing
 * and time remains does it fall back to render, a hidden WebView that runs script to pull out the
 * article text. Both paths keep checking active() and one shared deadline, so a change of
 * activeRequestId or a pause ends the work early. seen, currentRequest and requestCalls are static
 * state guarded by the seen lock.
 */
package ir.renrovel.app;

import android.net.http.SslError;
import android.os.SystemClock;
import android.text.Html;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DevicePageReader {
    /**
     * Two pages are read at once at most; further commands wait in the pool's queue.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Recently used nonces in insertion order, so the oldest are evicted first and a replayed
     * command is dropped.
     */
    private static final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * Counts pages started for currentRequest; it resets when a new request id arrives.
     */
    private static String currentRequest = ""; private static int requestCalls = 0;

    static void dispatch(TimesApp app, JSONObject command) {
        String requestId = command.optString("request_id"), nonce = command.optString("nonce"), rawUrl = command.optString("url");
        // The nonce must be exactly 48 lowercase hex characters.
        if (!requestId.equals(app.activeRequestId) || app.pauseRequested || !nonce.matches("[a-f0-9]{48}") || !syntaxAllowed(rawUrl)) return;
        synchronized (seen) {
            if (!requestId.equals(currentRequest)) { currentRequest = requestId; requestCalls = 0; }
            // Each request id gets two pages at most; a repeated nonce fails because add returns
            // false.
            if (requestCalls >= 2 || !seen.add(nonce)) return;
            requestCalls++; while (seen.size() > 32) seen.remove(seen.iterator().next());
        }
        workers.execute(() -> {
            try {
                // timeout_ms is clamped to 1000..11000 ms, so 30000 becomes 11000 and 200 becomes
                // 1000.
                long deadline = SystemClock.elapsedRealtime() + Math.min(11000, Math.max(1000, command.optInt("timeout_ms", 11000)));
                JSONObject reply = null;
                try { reply = fetch(app, requestId, rawUrl, deadline); } catch (Exception ignored) {}
                // The WebView path needs at least 1200 ms left, since loading plus the 450 ms
                // extraction delay takes time.
                if (reply == null && active(app, requestId) && SystemClock.elapsedRealtime() + 1200 < deadline) { try { reply = render(app, requestId, rawUrl, deadline); } catch (Exception ignored) {} }
                if (!active(app, requestId) || SystemClock.elapsedRealtime() >= deadline) return;
                // A failed read still sends a reply with status 0 and empty content, so the server
                // gets an answer for the nonce.
                if (reply == null) reply = new JSONObject().put("status", 0).put("content", "").put("final_url", rawUrl);
                reply.put("action", "chat_client_page").put("request_id", requestId).put("nonce", nonce).put("url", rawUrl); app.securePost(reply, null, "/api.php");
            } catch (Exception ignored) {}
        });
    }

    static boolean active(TimesApp app, String requestId) { return requestId.equals(app.activeRequestId) && !app.pauseRequested; }
    /**
     * Passes only https URLs with a dotted host, no user info, the default port or 443, no
     * backslash, a host that is neither localhost nor under .local, and no whole path segment
     * named login, logout, account, admin, checkout or payment. A path such as /admin/x fails,
     * while /administrator passes.
     */
    static boolean syntaxAllowed(String value) { try { URI uri = new URI(value); String host = uri.getHost(), path = uri.getPath(); return "https".equalsIgnoreCase(uri.getScheme()) && host != null && host.contains(".") && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && !host.endsWith(".local") && !host.equalsIgnoreCase("localhost") && !value.contains("\\") && !Pattern.compile("(?:^|/)(?:login|logout|account|admin|checkout|payment)(?:/|$)", Pattern.CASE_INSENSITIVE).matcher(path == null ? "" : path).find(); } catch (Exception ignored) { return false; } }
    /**
     * Beyond the InetAddress checks, IPv4 also rejects 0.x, 127.x, everything from 224 up,
     * 100.64/10, 169.254/16, 192.0.x.x and 198.18/15. IPv6 rejects fc00::/7 through its top seven
     * bits, and any other address length is refused.
     */
    static boolean publicAddress(InetAddress address) { byte[] b = address.getAddress(); if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) return false; if (b.length == 4) { int a = b[0] & 255, c = b[1] & 255; return a != 0 && a != 127 && a < 224 && !(a == 100 && c >= 64 && c <= 127) && !(a == 169 && c == 254) && !(a == 192 && c == 0) && !(a == 198 && (c == 18 || c == 19)); } return b.length == 16 && (b[0] & 254) != 252; }
    /**
     * Every address the host resolves to must be public; this runs on each redirect hop and on
     * each WebView request.
     */
    static void publicTarget(String value) throws Exception { if (!syntaxAllowed(value)) throw new IOException("non_public_url"); for (InetAddress address : InetAddress.getAllByName(new URL(value).getHost())) if (!publicAddress(address)) throw new IOException("non_public_address"); }
    static String host(String value) throws Exception { return new URL(value).getHost().toLowerCase(Locale.ROOT).replaceFirst("^www\\.", ""); }

    static JSONObject fetch(TimesApp app, String requestId, String start, long deadline) throws Exception {
        String current = start;
        // Four hops at most; a fourth redirect ends the loop and returns null.
        for (int redirect = 0; redirect < 4; redirect++) {
            if (!active(app, requestId) || SystemClock.elapsedRealtime() >= deadline) return null;
            publicTarget(current); if (!host(current).equals(host(start))) throw new IOException("cross_host_redirect");
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            try {
                // Redirects are followed by hand so each hop passes publicTarget and the host
                // check; the Cookie header is sent empty and caches are off.
                conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(2500); conn.setReadTimeout(2500); conn.setRequestProperty("User-Agent", "RenroVel-PublicPageReader/1.0.7"); conn.setRequestProperty("Accept", "text/html,text/plain"); conn.setRequestProperty("Cookie", ""); conn.setUseCaches(false);
                int status = conn.getResponseCode();
                // A relative Location is resolved against the current hop's URL.
                if (status >= 300 && status < 400) { String location = conn.getHeaderField("Location"); if (location == null) return null; current = new URL(new URL(current), location).toExternalForm(); continue; }
                // 404 and 410 are final answers; the reply is not null, so dispatch does not try
                // render.
                if (status == 404 || status == 410) return new JSONObject().put("status", status).put("final_url", current).put("content", "");
                // Any other status returns null, which lets dispatch fall back to render.
                if (status != 200) return null;
                String type = conn.getContentType(); if (type == null || !(type.contains("text/html") || type.contains("text/plain"))) return null;
                // The body is capped at 1048576 bytes; the read returns null as soon as the
                // request goes inactive or the deadline passes.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); try (InputStream in = conn.getInputStream()) { byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) { if (!active(app, requestId) || SystemClock.elapsedRealtime() >= deadline) return null; if (bytes.size() + read > 1048576) throw new IOException("page_too_large"); bytes.write(buffer, 0, read); } }
                // The charset comes from Content-Type, or UTF-8 by default; an unknown charset
                // name throws, which dispatch treats as a failed fetch.
                Matcher charset = Pattern.compile("charset=([A-Za-z0-9_-]+)", Pattern.CASE_INSENSITIVE).matcher(type); String body = bytes.toString(charset.find() ? charset.group(1) : "UTF-8"); String title = "", published = "";
                if (type.contains("html")) {
                    // The title and the article:published_time meta are taken from the raw HTML
                    // before any tags are stripped.
                    Matcher t = Pattern.compile("<title[^>]*>([\\s\\S]*?)</title>", Pattern.CASE_INSENSITIVE).matcher(body); if (t.find()) title = Html.fromHtml(t.group(1), Html.FROM_HTML_MODE_LEGACY).toString(); Matcher m = Pattern.compile("<meta\\s+[^>]*(?:property|name)=[\"']article:published_time[\"'][^>]*content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(body); if (m.find()) published = m.group(1);
                    // When under 400 characters of text remain on a page with script tags, the
                    // page is likely built by script, so null is returned and render gets a turn.
                    String text = Html.fromHtml(body.replaceAll("(?is)<(script|style|nav|header|footer|form)\\b[^>]*>[\\s\\S]*?</\\1>", " "), Html.FROM_HTML_MODE_LEGACY).toString(); if (text.trim().length() < 400 && body.toLowerCase(Locale.ROOT).contains("<script")) return null; body = text;
                }
                // The 60000-character cap matches the slice in render's extraction script.
                if (body.length() > 60000) body = body.substring(0, 60000);
                return new JSONObject().put("status", 200).put("final_url", current).put("title", title).put("published", published).put("content", body);
            } finally { conn.disconnect(); }
        }
        return null;
    }

    static JSONObject render(TimesApp app, String requestId, String url, long deadline) throws Exception {
        // Whichever callback ends the load releases the latch once; finished makes later callbacks
        // do nothing; resources counts every request the page makes.
        publicTarget(url); final CountDownLatch done = new CountDownLatch(1); final AtomicReference<JSONObject> result = new AtomicReference<>(); final AtomicReference<WebView> view = new AtomicReference<>(); final AtomicBoolean finished = new AtomicBoolean(false); final AtomicInteger resources = new AtomicInteger();
        // The WebView is built and driven on the main thread while this worker waits on the latch.
        app.main.post(() -> {
            if (!active(app, requestId) || finished.get()) { done.countDown(); return; }
            // JavaScript is on only for text extraction; popups, images, file and content access,
            // DOM storage, cache, mixed content and third-party cookies are all off.
            WebView web = new WebView(app); view.set(web); WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false); s.setBlockNetworkImage(true); s.setMediaPlaybackRequiresUserGesture(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setDomStorageEnabled(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setWebViewClient(new WebViewClient() {
                // Each request, subresources included, must be GET or HEAD, within the first 40,
                // before the deadline and to a public target, and a main-frame request must stay
                // on the starting host. A blocked request gets an empty text/plain response
                // instead of touching the network.
                @Override public WebResourceResponse shouldInterceptRequest(WebView unusedView, WebResourceRequest request) { try { if (!("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod())) || !active(app, requestId) || finished.get() || SystemClock.elapsedRealtime() >= deadline || resources.incrementAndGet() > 40) throw new IOException(); publicTarget(request.getUrl().toString()); if (request.isForMainFrame() && !host(request.getUrl().toString()).equals(host(url))) throw new IOException(); return null; } catch (Exception ignored) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); } }
                @Override public boolean shouldOverrideUrlLoading(WebView unusedView, WebResourceRequest request) { try { return !syntaxAllowed(request.getUrl().toString()) || !host(request.getUrl().toString()).equals(host(url)); } catch (Exception ignored) { return true; } }
                // A renderer crash, an SSL error, or a main-frame network or HTTP error ends the
                // wait with no result.
                @Override public boolean onRenderProcessGone(WebView unusedView, RenderProcessGoneDetail detail) { finished.set(true); done.countDown(); return true; }
                @Override public void onReceivedSslError(WebView unusedView, SslErrorHandler handler, SslError error) { handler.cancel(); finished.set(true); done.countDown(); }
                @Override public void onReceivedError(WebView unusedView, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) { finished.set(true); done.countDown(); } }
                @Override public void onReceivedHttpError(WebView unusedView, WebResourceRequest request, WebResourceResponse error) { if (request.isForMainFrame()) { finished.set(true); done.countDown(); } }
                @Override public void onPageFinished(WebView pageView, String unusedUrl) {
                    if (finished.get() || !active(app, requestId)) return;
                    // 450 ms after load, the script clones article, main or body without scripts
                    // or page chrome. evaluateJavascript returns a JSON-encoded string, so it is
                    // wrapped in an array to decode it once before parsing. The result is kept
                    // only if final_url stays on the starting host, and the latch is released
                    // either way.
                    pageView.postDelayed(() -> { if (finished.get() || !active(app, requestId)) return; pageView.evaluateJavascript("(function(){var root=(document.querySelector('article')||document.querySelector('main')||document.body).cloneNode(true);root.querySelectorAll('script,style,nav,header,footer,iframe,form,button').forEach(function(n){n.remove()});var p=document.querySelector('meta[property=\"article:published_time\"]');return JSON.stringify({status:200,final_url:location.href,title:document.title,published:p?p.content:'',content:(root.innerText||root.textContent||'').slice(0,60000)})})()", javascript -> { try { String json = new JSONArray("[" + javascript + "]").getString(0); JSONObject object = new JSONObject(json); if (host(object.optString("final_url")).equals(host(url))) result.set(object); } catch (Exception ignored) {} finished.set(true); done.countDown(); }); }, 450);
                }
            });
            web.loadUrl(url, Collections.singletonMap("Cookie", ""));
        });
        // The wait polls every 150 ms so a passed deadline or a changed request ends it even
        // without the latch; the WebView is then stopped and destroyed on the main thread.
        try { while (SystemClock.elapsedRealtime() < deadline && active(app, requestId) && !done.await(150, TimeUnit.MILLISECONDS)) {} return result.get(); }
        finally { finished.set(true); app.main.post(() -> { WebView web = view.get(); if (web != null) { web.stopLoading(); web.destroy(); } }); }
    }
}
