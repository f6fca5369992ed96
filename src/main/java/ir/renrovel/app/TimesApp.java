package ir.renrovel.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The application: the site's state, the account's local workspace, requests and background work. */
public class TimesApp extends Application {
    /** A file on its way to the site or kept on the device; id is the stored file's id once stored. */
    public static final class Attachment {
        final String name, mime;
        final byte[] bytes;
        String id = "";

        Attachment(String name, String mime, byte[] bytes) { this.name = name; this.mime = mime; this.bytes = bytes; }
    }

    /** A refusal by the site: its status, its error tag and the whole error JSON. */
    public static final class ApiException extends Exception {
        final int status;
        final String tag;
        JSONObject details;

        ApiException(int status, String tag, String message) { super(message); this.status = status; this.tag = tag; }
    }

    public interface Task { JSONObject run() throws Exception; }

    interface Done { void run(JSONObject result) throws Exception; }

    /** Picks one of the planner's assets; called on the worker thread, which waits for the answer. */
    interface ReferenceChooser { String choose(JSONArray assets) throws Exception; }

    private static long lastId;

    JSONObject state = new JSONObject(), workspace = new JSONObject();
    Vault vault;
    AppUpdates updates;
    Handler main;
    ExecutorService controls, mediaIo;
    /** Tells the activity that something changed; set by MainActivity. */
    Runnable listener;
    boolean busy, online = true;
    String error = "", operation = "", draft = "";
    final ArrayList<Attachment> attachments = new ArrayList<>();
    long conversation, replyTo;
    String workbenchSelection = "";
    boolean web, image, analysis, deep;
    volatile String pendingText = "", streamText = "", receivedText = "", stage = "", activeRequestId = "";
    volatile boolean pauseRequested, pauseAcknowledged, dispatched, displayStopped;
    long accountEpoch, refreshUid;
    /** The account whose conversations and workspace are loaded, 0 when signed out. */
    long loadedUid;
    String googleVerifier = "";
    ReferenceChooser referenceChooser;
    final Map<Long, JSONObject> nativeAds = new HashMap<>();
    final Set<String> nativeAdViews = new HashSet<>();

    static String site() { return System.getProperty("renrovel.site", "https://app.example"); }

    @Override public void onCreate() {
        super.onCreate();
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        main = new Handler(Looper.getMainLooper());
        controls = Executors.newSingleThreadExecutor();
        mediaIo = Executors.newFixedThreadPool(2);
        vault = new Vault(this);
        updates = new AppUpdates(this);
        try {
            byte[] saved = vault.get("private_state");
            if (saved != null && saved.length > 0) state = new JSONObject(new String(saved, StandardCharsets.UTF_8));
            state.remove("conversations");
            load(user() == null ? 0 : user().optLong("id"));
        } catch (Exception e) {
            vault.quarantine("private_state");
            state = new JSONObject();
        }
    }

    static synchronized long nextId() { lastId = Math.max(lastId + 1, System.currentTimeMillis()); return lastId; }

    static byte[] readLimited(InputStream input, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (out.size() + read > max) throw new IOException("پاسخ بزرگ‌تر از حد مجاز است.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static boolean csrfFailure(Exception e) { return e instanceof ApiException && "csrf".equals(((ApiException) e).tag); }

    JSONObject request(JSONObject payload, ArrayList<Attachment> files) throws Exception { return requestAt("/api.php", payload, files); }

    /** GET when payload is null, else a multipart POST of the payload's fields and the files. */
    JSONObject requestAt(String path, JSONObject payload, ArrayList<Attachment> files) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(site() + path).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(180000);
        c.setRequestProperty("Accept", "application/json");
        if (payload != null) {
            String boundary = "----renrovel" + UUID.randomUUID().toString().replace("-", "");
            Multipart.Counter counter = new Multipart.Counter();
            Multipart.write(counter, payload, files, boundary);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(counter.size);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = c.getOutputStream()) { Multipart.write(out, payload, files, boundary); }
        }
        try {
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (payload != null && "1".equals(payload.optString("ui_stream")) && status < 400) return stream(in);
            String body = in == null ? "" : new String(readLimited(in, 64 * 1024 * 1024), StandardCharsets.UTF_8);
            JSONObject json;
            try { json = new JSONObject(body); } catch (Exception e) { throw new IOException("پاسخ سرور قابل خواندن نیست (" + status + ")."); }
            if (status >= 400 || json.has("error")) throw refusal(status, json);
            return json;
        } finally {
            c.disconnect();
        }
    }

    static ApiException refusal(int status, JSONObject json) {
        ApiException e = new ApiException(status, json.optString("code"), json.optString("error", "درخواست انجام نشد."));
        e.details = json;
        return e;
    }

    /** Reads the streamed answer of a chat request; issue 4 writes it. */
    JSONObject stream(InputStream in) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    JSONObject post(JSONObject payload) throws Exception { return securePost(payload, null, "/api.php"); }

    /** Posts with the state's csrf token; a csrf refusal is retried once with a fresh token. */
    JSONObject securePost(JSONObject payload, ArrayList<Attachment> files, String path) throws Exception {
        if (state.optString("csrf").isEmpty()) state.put("csrf", request(null, null).optString("csrf"));
        payload.put("csrf", state.optString("csrf"));
        try {
            return requestAt(path, payload, files);
        } catch (Exception first) {
            if (!csrfFailure(first)) throw first;
            state.put("csrf", request(null, null).optString("csrf"));
            payload.put("csrf", state.optString("csrf"));
            return requestAt(path, payload, files);
        }
    }

    /** Fetches the site's state and merges it, keeping the local conversations; returns it. */
    JSONObject refreshNow() throws Exception {
        JSONObject fresh = request(null, null);
        main.post(() -> online = true);
        synchronized (this) {
            JSONObject user = fresh.optJSONObject("user");
            long uid = user == null ? 0 : user.optLong("id");
            if (uid != loadedUid) {
                if (loadedUid != 0) save();
                load(uid);
                accountEpoch++;
            }
            fresh.put("conversations", array("conversations"));
            state = fresh;
            JSONObject cached = new JSONObject(fresh.toString());
            cached.remove("conversations");
            vault.put("private_state", cached.toString().getBytes(StandardCharsets.UTF_8));
        }
        return state;
    }

    /** Loads the conversations and workspace kept for this account (none when signed out). */
    void load(long uid) throws Exception {
        JSONArray conversations = new JSONArray();
        JSONObject local = new JSONObject();
        if (uid != 0) {
            byte[] chats = vault.get("private_conversations_" + uid), space = vault.get("private_workspace_" + uid);
            if (chats != null) conversations = new JSONArray(new String(chats, StandardCharsets.UTF_8));
            if (space != null) local = new JSONObject(new String(space, StandardCharsets.UTF_8));
        }
        state.put("conversations", conversations);
        workspace = local;
        loadedUid = uid;
        conversation = 0;
        attachments.clear();
    }

    void refresh() { refresh("در حال تازه‌سازی…", this::refreshNow, null); }

    void refresh(String label, Task task, Done done) {
        execute(label, () -> {
            try {
                return task.run();
            } catch (IOException e) {
                main.post(() -> online = false);
                throw e;
            }
        }, done);
    }

    /** Runs the task off the main thread while busy, then hands its result to done on the main thread. */
    void execute(String label, Task task, Done done) {
        busy = true;
        operation = label;
        error = "";
        changed();
        controls.execute(() -> {
            JSONObject result = null;
            Exception failure = null;
            try { result = task.run(); } catch (Exception e) { failure = e; }
            JSONObject r = result;
            Exception f = failure;
            main.post(() -> {
                busy = false;
                operation = "";
                try {
                    if (f != null) throw f;
                    if (done != null) done.run(r);
                } catch (Exception e) {
                    error = message(e);
                    if (e instanceof ApiException) Maintenance120.failure(this, (ApiException) e);
                }
                changed();
            });
        });
    }

    void changed() {
        if (Looper.myLooper() == Looper.getMainLooper()) { if (listener != null) listener.run(); }
        else main.post(this::changed);
    }

    JSONObject user() { return state.optJSONObject("user"); }

    boolean feature(String key) { JSONObject f = state.optJSONObject("features"); return f != null && f.optBoolean(key); }

    boolean allowed(String key) { return AccessUi.allowed(this, key); }

    void requireAllowed(String key) throws IOException { if (!allowed(key)) throw new IOException("این امکان برای حساب رایگان غیرفعال است."); }

    JSONArray array(String key) { JSONArray a = state.optJSONArray(key); return a == null ? new JSONArray() : a; }

    JSONArray workspaceArray(String key) { JSONArray a = workspace.optJSONArray(key); return a == null ? new JSONArray() : a; }

    void addWorkspace(String key, JSONObject item) throws Exception { throw new UnsupportedOperationException("issue 6"); }

    void removeWorkspace(String key, String id) throws Exception { throw new UnsupportedOperationException("issue 6"); }

    JSONObject findConversation(long id) {
        JSONArray chats = array("conversations");
        for (int i = 0; i < chats.length(); i++) if (chats.optJSONObject(i) != null && chats.optJSONObject(i).optLong("id") == id) return chats.optJSONObject(i);
        return null;
    }

    void switchConversation(long id) { throw new UnsupportedOperationException("issue 4"); }

    JSONObject message(JSONObject conversation, long id) {
        JSONArray messages = conversation == null ? null : conversation.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) if (messages.optJSONObject(i) != null && messages.optJSONObject(i).optLong("id") == id) return messages.optJSONObject(i);
        return null;
    }

    /** The text a user is shown for a failure. */
    String message(Exception e) {
        if (e instanceof ApiException) return e.getMessage();
        if (e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException || e instanceof java.net.SocketTimeoutException)
            return "اتصال به سرور برقرار نشد؛ اینترنت را بررسی کنید.";
        return e.getMessage() == null || e.getMessage().isEmpty() ? "خطای ناشناخته رخ داد." : e.getMessage();
    }

    /** Keeps the account's conversations and workspace in the vault. */
    void save() throws Exception {
        if (loadedUid == 0) return;
        vault.put("private_conversations_" + loadedUid, array("conversations").toString().getBytes(StandardCharsets.UTF_8));
        vault.put("private_workspace_" + loadedUid, workspace.toString().getBytes(StandardCharsets.UTF_8));
    }

    void saveLocal() {
        try { save(); } catch (Exception e) { error = "ذخیرهٔ محلی انجام نشد: " + message(e); }
    }

    void clearGoogle() throws Exception { throw new UnsupportedOperationException("issue 3"); }

    void send() { throw new UnsupportedOperationException("issue 4"); }

    void resend(JSONObject conversation, JSONObject target, String edited) { throw new UnsupportedOperationException("issue 4"); }

    JSONObject plannerContext(JSONObject conversation, JSONObject userMessage, boolean web, boolean image, boolean analysis, boolean deep, long replyTo) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    JSONArray executionHistory(JSONObject conversation, JSONObject userMessage, JSONObject plan, long replyTo) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    String requestText(JSONObject conversation, String text) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    int promptLimit() { throw new UnsupportedOperationException("issue 4"); }

    String chatFailure(Exception e) { throw new UnsupportedOperationException("issue 4"); }

    JSONArray fileIds(ArrayList<Attachment> list) { throw new UnsupportedOperationException("issue 4"); }

    JSONObject file(String id) { throw new UnsupportedOperationException("issue 4"); }

    Attachment loadFile(String id) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    void addFiles(ArrayList<Attachment> list) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    void attachStored(JSONObject file) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    void deleteStored(JSONObject file) throws Exception { throw new UnsupportedOperationException("issue 6"); }

    void validateFiles(ArrayList<Attachment> list) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    int filePolicyInt(String key, int fallback) { throw new UnsupportedOperationException("issue 4"); }

    ArrayList<Attachment> prepareImages(ArrayList<Attachment> list) throws Exception { throw new UnsupportedOperationException("issue 4"); }

    void captureAdvertising(JSONObject completed, long assistantId) { throw new UnsupportedOperationException("issue 9"); }

    /** The site's work prompt catalogue: its categories and prompts. */
    JSONObject loadPromptCatalog() throws Exception { return post(new JSONObject().put("action", "prompt_catalog")); }
}
