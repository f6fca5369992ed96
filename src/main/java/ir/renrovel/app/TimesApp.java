/*
 * Application object that every screen shares. It holds the site's state JSON, the signed-in
 * account's local workspace and conversations, the composer's fields and the streaming fields of a
 * running chat request. Requests go through requestAt, which sends a GET or a multipart POST;
 * securePost adds the csrf token, and stream() reads chat answers line by line. execute() runs a
 * Task on the controls pool and posts its result to a Done on the main thread, and changed() tells
 * the activity's listener to redraw. refreshNow() notices an account change by comparing the user
 * id with loadedUid: it saves the old account, loads the new one and increments accountEpoch so
 * that pending async work can detect the switch.
 */
package ir.renrovel.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The application: the site's state, the account's local workspace, requests and background work. */
public class TimesApp extends Application {
    /** A file on its way to the site or kept on the device; id is the stored file's id once stored. */
    public static final class Attachment {
        final String name, mime;
        final byte[] bytes;
        /**
         * The id stays empty until addFiles stores the file, and fileIds leaves out attachments
         * whose id is still empty.
         */
        String id = "";

        Attachment(String name, String mime, byte[] bytes) { this.name = name; this.mime = mime; this.bytes = bytes; }
    }

    /** A refusal by the site: its status, its error tag and the whole error JSON. */
    public static final class ApiException extends Exception {
        /**
         * This is the HTTP status, or for a streamed error event its status field, with 500 when
         * that is absent.
         */
        final int status;
        /**
         * Taken from the error JSON's code field; csrfFailure tests it for "csrf".
         */
        final String tag;
        JSONObject details;

        ApiException(int status, String tag, String message) { super(message); this.status = status; this.tag = tag; }
    }

    /**
     * Work that runs on a worker thread and returns JSON; any exception it throws is reported by
     * execute().
     */
    public interface Task { JSONObject run() throws Exception; }

    /**
     * Runs on the main thread with the task's result. An exception thrown here is shown just like
     * a task failure.
     */
    interface Done { void run(JSONObject result) throws Exception; }

    /** Picks one of the planner's assets; called on the worker thread, which waits for the answer. */
    interface ReferenceChooser { String choose(JSONArray assets) throws Exception; }

    /**
     * Guarded by the class lock through the static synchronized nextId.
     */
    private static long lastId;

    /**
     * state is the site's JSON plus a local conversations array added by load and refreshNow.
     * workspace holds the per-account files, assistants and knowledge, and it is replaced by load.
     */
    JSONObject state = new JSONObject(), workspace = new JSONObject();
    Vault vault;
    AppUpdates updates;
    Handler main;
    /**
     * controls runs execute() tasks; mediaIo has two threads for vault reads such as the
     * thumbnails.
     */
    ExecutorService controls, mediaIo;
    /** Tells the activity that something changed; set by MainActivity. */
    Runnable listener;
    boolean busy, online = true;
    /**
     * error is the text shown for the last failure and operation is the label of the running task;
     * execute() resets both.
     */
    String error = "", operation = "", draft = "";
    final ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * A conversation of 0 means a new one and a replyTo of 0 means no reply target.
     */
    long conversation, replyTo;
    String workbenchSelection = "";
    boolean web, image, analysis, deep;
    /**
     * These are volatile because the worker reading the stream writes them while the main thread
     * reads them. receivedText is only ever appended to here.
     */
    volatile String pendingText = "", streamText = "", receivedText = "", stage = "", activeRequestId = "";
    /**
     * pauseRequested is read during streaming, and displayStopped records that text arrived after
     * the pause was asked for.
     */
    volatile boolean pauseRequested, pauseAcknowledged, dispatched, displayStopped;
    long accountEpoch, refreshUid;
    /** The account whose conversations and workspace are loaded, 0 when signed out. */
    long loadedUid;
    String googleVerifier = "";
    ReferenceChooser referenceChooser;
    /**
     * The key is the assistant message id, filled by captureAdvertising.
     */
    final Map<Long, JSONObject> nativeAds = new HashMap<>();
    final Set<String> nativeAdViews = new HashSet<>();

    /**
     * Every request path is appended to this base URL, which the renrovel.site system property can
     * override.
     */
    static String site() { return System.getProperty("renrovel.site", "https://app.example"); }

    @Override public void onCreate() {
        super.onCreate();
        // HttpURLConnection uses the default CookieHandler, so installing one that accepts all
        // cookies keeps the site's cookies across requests, for example alongside the csrf token.
        // An existing handler is left in place.
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        main = new Handler(Looper.getMainLooper());
        // A pause request runs beside the chat request it stops.
        controls = Executors.newCachedThreadPool();
        mediaIo = Executors.newFixedThreadPool(2);
        vault = new Vault(this);
        updates = new AppUpdates(this);
        try {
            byte[] saved = vault.get("private_state");
            if (saved != null && saved.length > 0) state = new JSONObject(new String(saved, StandardCharsets.UTF_8));
            // Conversations are never kept in the shared state entry; load fills them from the
            // per-account entry.
            state.remove("conversations");
            // Loading the cached user's data means their conversations are available before the
            // first refresh.
            load(user() == null ? 0 : user().optLong("id"));
        } catch (Exception e) {
            // Any failure here, including a corrupt per-account entry read by load, sets
            // private_state aside and starts with empty state, so user() is null.
            vault.quarantine("private_state");
            state = new JSONObject();
        }
    }

    /**
     * Ids are strictly increasing and never below the current time in milliseconds: two calls in
     * the same millisecond 1000 give 1000 and 1001.
     */
    static synchronized long nextId() { lastId = Math.max(lastId + 1, System.currentTimeMillis()); return lastId; }

    static byte[] readLimited(InputStream input, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check runs before each write, so a body of exactly max bytes passes and one more
            // byte fails.
            if (out.size() + read > max) throw new IOException("پاسخ بزرگ‌تر از حد مجاز است.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static boolean csrfFailure(Exception e) { return e instanceof ApiException && "csrf".equals(((ApiException) e).tag); }

    JSONObject request(JSONObject payload, ArrayList<Attachment> files) throws Exception { return requestAt("/api.php", payload, files); }

    /** GET when payload is null, else a multipart POST of the payload's fields and the files. */
    JSONObject requestAt(String path, JSONObject payload, ArrayList<Attachment> files) throws Exception {
        // The read timeout limits each wait for data rather than the whole exchange, so a long
        // streamed answer survives as long as events keep arriving.
        HttpURLConnection c = (HttpURLConnection) new URL(site() + path).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(180000);
        c.setRequestProperty("Accept", "application/json");
        if (payload != null) {
            String boundary = "----renrovel" + UUID.randomUUID().toString().replace("-", "");
            // The body is generated twice. This first pass only counts its length, which
            // setFixedLengthStreamingMode needs, and the second pass must produce exactly that
            // many bytes.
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
            // Error statuses are read from the error stream, which may be null.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            // Only a successful response to a payload with ui_stream set to "1" is streamed; an
            // error status falls through to normal JSON parsing.
            if (payload != null && "1".equals(payload.optString("ui_stream")) && status < 400) return stream(in);
            // A null stream becomes an empty body, which fails to parse and gives the IOException
            // with the status.
            String body = in == null ? "" : new String(readLimited(in, 64 * 1024 * 1024), StandardCharsets.UTF_8);
            JSONObject json;
            try { json = new JSONObject(body); } catch (Exception e) { throw new IOException("پاسخ سرور قابل خواندن نیست (" + status + ")."); }
            // A body carrying an error key is refused even under a 200 status.
            if (status >= 400 || json.has("error")) throw refusal(status, json);
            return json;
        } finally {
            // The connection is closed in finally, which also covers the case where stream() has
            // read to its done event.
            c.disconnect();
        }
    }

    static ApiException refusal(int status, JSONObject json) {
        // The error text falls back to a generic message when the JSON has none.
        ApiException e = new ApiException(status, json.optString("code"), json.optString("error", "درخواست انجام نشد."));
        e.details = json;
        return e;
    }

    /**
     * Reads the streamed answer of a chat request: one JSON event a line, {"type":"stage","text"},
     * {"type":"delta","text"}, {"type":"page_read","command"}, then {"type":"done","result"} with the
     * completed answer or {"type":"error","status","code","error"} (a refusal such as chat_paused).
     */
    JSONObject stream(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            // A line that is not valid JSON throws here and ends the request.
            JSONObject event = new JSONObject(line);
            String type = event.optString("type");
            if (type.equals("done")) return event.getJSONObject("result");
            if (type.equals("error")) throw refusal(event.optInt("status", 500), event);
            if (type.equals("page_read")) DevicePageReader.dispatch(this, event.getJSONObject("command"));
            else if (type.equals("stage")) stage = event.optString("text");
            else if (type.equals("delta")) {
                receivedText += event.optString("text");
                // Once a pause is asked for, the screen keeps what it shows until the stream ends.
                if (pauseRequested) displayStopped = true; else streamText = receivedText;
            }
            // Every event, including unknown types, triggers a redraw; on this worker thread
            // changed() posts itself to the main thread.
            changed();
        }
        // A stream that ends without a done or error event counts as a failure.
        throw new IOException("پاسخ کامل دریافت نشد؛ دوباره تلاش کنید.");
    }

    JSONObject post(JSONObject payload) throws Exception { return securePost(payload, null, "/api.php"); }

    /** Posts with the state's csrf token; a csrf refusal is retried once with a fresh token. */
    JSONObject securePost(JSONObject payload, ArrayList<Attachment> files, String path) throws Exception {
        // With no token stored, one is fetched first through a plain GET of the site's state.
        if (state.optString("csrf").isEmpty()) state.put("csrf", request(null, null).optString("csrf"));
        payload.put("csrf", state.optString("csrf"));
        try {
            return requestAt(path, payload, files);
        } catch (Exception first) {
            // Only a csrf refusal is retried, and only once; a second failure propagates to the
            // caller.
            if (!csrfFailure(first)) throw first;
            state.put("csrf", request(null, null).optString("csrf"));
            payload.put("csrf", state.optString("csrf"));
            return requestAt(path, payload, files);
        }
    }

    /** Fetches the site's state and merges it, keeping the local conversations; returns it. */
    JSONObject refreshNow() throws Exception {
        JSONObject fresh = request(null, null);
        // online is written on the main thread, like the other flags the screen reads.
        main.post(() -> online = true);
        synchronized (this) {
            JSONObject user = fresh.optJSONObject("user");
            long uid = user == null ? 0 : user.optLong("id");
            // On an account change the old account's data is saved first, if there was one, and
            // then the new account's data is loaded. load must run before the conversations are
            // copied below so that the new account's array is the one carried over.
            if (uid != loadedUid) {
                if (loadedUid != 0) save();
                load(uid);
                accountEpoch++;
            }
            // The site's state is replaced wholesale, and the local conversations array is carried
            // over onto it.
            fresh.put("conversations", array("conversations"));
            state = fresh;
            // A copy made through a string round trip lets conversations be removed for the vault
            // without touching state.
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
            // A missing entry leaves that part empty; unreadable JSON throws to the caller.
            byte[] chats = vault.get("private_conversations_" + uid), space = vault.get("private_workspace_" + uid);
            if (chats != null) conversations = new JSONArray(new String(chats, StandardCharsets.UTF_8));
            if (space != null) local = new JSONObject(new String(space, StandardCharsets.UTF_8));
        }
        state.put("conversations", conversations);
        workspace = local;
        loadedUid = uid;
        // The open conversation and the composer's attachments belong to the previous account, so
        // they are reset.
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
        // These flags are set on the caller's thread before the task starts, and changed() redraws
        // on the main thread in either case.
        busy = true;
        operation = label;
        error = "";
        changed();
        controls.execute(() -> {
            JSONObject result = null;
            Exception failure = null;
            // Any exception is captured and carried to the main thread rather than lost on the
            // worker.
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
                    // Refusals are also passed to Maintenance.failure after the error text is set.
                    if (e instanceof ApiException) Maintenance.failure(this, (ApiException) e);
                }
                changed();
            });
        });
    }

    void changed() {
        // The listener only ever runs on the main thread; a call from another thread reposts
        // itself there.
        if (Looper.myLooper() == Looper.getMainLooper()) { if (listener != null) listener.run(); }
        else main.post(this::changed);
    }

    JSONObject user() { return state.optJSONObject("user"); }

    boolean feature(String key) { JSONObject f = state.optJSONObject("features"); return f != null && f.optBoolean(key); }

    boolean allowed(String key) { return AccessUi.allowed(this, key); }

    void requireAllowed(String key) throws IOException { if (!allowed(key)) throw new IOException("این امکان برای حساب رایگان غیرفعال است."); }

    /**
     * A present array is returned live, so edits to it change state. A missing one yields a new,
     * unattached array that must be put back to be kept, as resend does.
     */
    JSONArray array(String key) { JSONArray a = state.optJSONArray(key); return a == null ? new JSONArray() : a; }

    JSONArray workspaceArray(String key) { JSONArray a = workspace.optJSONArray(key); return a == null ? new JSONArray() : a; }

    /** Appends the item to the workspace's list under key; the caller saves. */
    void addWorkspace(String key, JSONObject item) throws Exception { workspace.put(key, workspaceArray(key).put(item)); }

    /** Drops the items with this id from the workspace's list under key and saves. */
    void removeWorkspace(String key, String id) throws Exception {
        JSONArray kept = new JSONArray(), items = workspaceArray(key);
        // Entries that are not objects are always kept.
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) == null || !id.equals(items.optJSONObject(i).optString("id"))) kept.put(items.get(i));
        workspace.put(key, kept);
        save();
    }

    /** The time zone answers are for: the timezone setting, or the device's zone when it is empty. */
    String timeZone() {
        String zone = getSharedPreferences("settings", MODE_PRIVATE).getString("timezone", "");
        return zone.isEmpty() ? java.util.TimeZone.getDefault().getID() : zone;
    }

    JSONObject findConversation(long id) {
        JSONArray chats = array("conversations");
        // The search is linear and returns the first object with a matching id.
        for (int i = 0; i < chats.length(); i++) if (chats.optJSONObject(i) != null && chats.optJSONObject(i).optLong("id") == id) return chats.optJSONObject(i);
        return null;
    }

    /** Opens another conversation (0 for a new one); a reply target or workbench selection stays behind. */
    void switchConversation(long id) { conversation = id; replyTo = 0; workbenchSelection = ""; }

    JSONObject message(JSONObject conversation, long id) {
        JSONArray messages = conversation == null ? null : conversation.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) if (messages.optJSONObject(i) != null && messages.optJSONObject(i).optLong("id") == id) return messages.optJSONObject(i);
        return null;
    }

    /** The text a user is shown for a failure. */
    String message(Exception e) {
        if (e instanceof ApiException) return e.getMessage();
        // These network failures map to the connection message; other exceptions show their own
        // text, or a generic one when it is empty.
        if (e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException || e instanceof java.net.SocketTimeoutException)
            return "اتصال به سرور برقرار نشد؛ اینترنت را بررسی کنید.";
        return e.getMessage() == null || e.getMessage().isEmpty() ? "خطای ناشناخته رخ داد." : e.getMessage();
    }

    /** Keeps the account's conversations and workspace in the vault. */
    void save() throws Exception {
        // While signed out nothing is saved, because there is no account to key the entries by.
        if (loadedUid == 0) return;
        vault.put("private_conversations_" + loadedUid, array("conversations").toString().getBytes(StandardCharsets.UTF_8));
        vault.put("private_workspace_" + loadedUid, workspace.toString().getBytes(StandardCharsets.UTF_8));
    }

    void saveLocal() {
        // The failure is recorded in error instead of thrown, and no redraw is triggered here.
        try { save(); } catch (Exception e) { error = "ذخیرهٔ محلی انجام نشد: " + message(e); }
    }

    /** Cancels the pending Google sign-in on the site and forgets its verifier. */
    void clearGoogle() throws Exception {
        // The verifier is captured so that a sign-in started during the post is not cleared by the
        // check after it.
        String verifier = googleVerifier;
        if (!verifier.isEmpty()) post(new JSONObject().put("action", "google_cancel").put("verifier", verifier));
        main.post(() -> { if (googleVerifier.equals(verifier)) googleVerifier = ""; });
    }

    void send() { ChatFlow.send(this, false); }

    /**
     * Sends a user turn again with its own text, files, reply target and tools: a failed turn is
     * taken up again by ChatRetry; an edited text continues in a new conversation holding the
     * messages before the target. The composer's draft and tool toggles are kept.
     */
    void resend(JSONObject conversation, JSONObject target, String edited) throws Exception {
        if (conversation == null) throw new IOException("گفتگو پیدا نشد.");
        ArrayList<Attachment> files = new ArrayList<>();
        JSONArray ids = target.optJSONArray("file_ids");
        // Every file is loaded first, so a missing one fails before any state or composer field
        // changes.
        for (int i = 0; ids != null && i < ids.length(); i++) files.add(loadFile(ids.getString(i)));
        if (edited != null) {
            JSONArray kept = new JSONArray(), all = conversation.getJSONArray("messages");
            boolean found = false;
            // The loop copies the messages before the target, each as a deep copy tagged with its
            // original id, and stops at the target. If the target is missing, nothing is added.
            for (int i = 0; i < all.length() && !found; i++) {
                JSONObject m = all.getJSONObject(i);
                found = m.optLong("id") == target.optLong("id");
                if (!found) kept.put(new JSONObject(m.toString()).put("origin_id", m.optLong("id")));
            }
            if (!found) throw new IOException("پیام پیدا نشد.");
            // The branch gets a new id from nextId, and the pause and output fields of the source
            // are dropped.
            JSONObject copy = new JSONObject(conversation.toString()).put("id", nextId()).put("branched_from", conversation.optLong("id"))
                .put("messages", kept).put("title", conversation.optString("title") + " · ویرایش");
            copy.remove("paused_request"); copy.remove("output_drafts"); copy.remove("output_versions");
            // The array is put back because array() may have returned a new, unattached one.
            JSONArray chats = array("conversations"); chats.put(copy); state.put("conversations", chats);
            switchConversation(copy.getLong("id"));
        }
        JSONObject tools = target.optJSONObject("manual_tools");
        if (tools == null) tools = new JSONObject();
        // The toggles and typed draft are saved here and restored in finally, even if sending
        // throws. The attachments and replyTo keep the target's values.
        boolean[] toggles = {web, image, analysis, deep};
        String typed = draft;
        web = tools.optBoolean("web"); image = tools.optBoolean("image"); analysis = tools.optBoolean("analysis"); deep = tools.optBoolean("deep");
        replyTo = target.optLong("reply_to");
        attachments.clear(); attachments.addAll(files);
        draft = edited == null ? target.optString("text") : edited;
        try { ChatFlow.send(this, false); }
        finally { web = toggles[0]; image = toggles[1]; analysis = toggles[2]; deep = toggles[3]; draft = typed; }
    }

    /**
     * What the planner is told: the files of the conversation and the pinned ones (assets), the
     * files of this turn (current_uploads), the files of the message replied to when the turn has
     * none of its own (explicit_asset_ids), the tools and the reply target.
     */
    JSONObject plannerContext(JSONObject conversation, JSONObject userMessage, boolean web, boolean image, boolean analysis, boolean deep, long replyTo) throws Exception {
        JSONArray assets = new JSONArray(), current = new JSONArray(), explicit = new JSONArray();
        Set<String> seen = new HashSet<>(), uploads = new HashSet<>();
        JSONArray messages = conversation.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            // Files from every message except the current turn become assets, and the shared seen
            // set lists each file once.
            if (m.optLong("id") != userMessage.optLong("id")) assets(assets, seen, m.optJSONArray("file_ids"), m);
        }
        JSONArray files = workspaceArray("files");
        for (int i = 0; i < files.length(); i++)
            if (files.getJSONObject(i).optBoolean("pinned")) assets(assets, seen, new JSONArray().put(files.getJSONObject(i).optString("id")), null);
        // Current uploads use their own set, so a file that also appeared earlier is listed in
        // both.
        assets(current, uploads, userMessage.optJSONArray("file_ids"), userMessage);
        JSONObject reply = message(conversation, replyTo);
        JSONArray replied = reply == null ? null : reply.optJSONArray("file_ids");
        // Explicit ids are filled only when the turn has no files, and only with replied files
        // that are already among the assets. For example, a reply to a message holding files 5 and
        // 9, where 9 has no metadata, yields just 5.
        for (int i = 0; replied != null && current.length() == 0 && i < replied.length(); i++) if (seen.contains(replied.getString(i))) explicit.put(replied.getString(i));
        return new JSONObject().put("assets", assets).put("current_uploads", current).put("explicit_asset_ids", explicit)
            .put("manual_tools", new JSONObject().put("web", web).put("image", image).put("analysis", analysis).put("deep", deep))
            .put("reply_to", replyTo).put("conversation_id", conversation.optLong("id"));
    }

    /** Adds each stored file of ids once to rows, described for the planner. */
    private void assets(JSONArray rows, Set<String> seen, JSONArray ids, JSONObject message) throws Exception {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject file = file(ids.getString(i));
            // Files without metadata are skipped, and duplicates are detected by the stored file's
            // id.
            if (file == null || !seen.add(file.optString("id"))) continue;
            rows.put(new JSONObject().put("id", file.optString("id")).put("name", file.optString("name")).put("mime", file.optString("mime"))
                .put("size", file.optLong("bytes")).put("kind", file.optString("kind", "upload"))
                .put("message_id", message == null ? 0 : message.optLong("id")).put("role", message == null ? "pinned" : message.optString("role")));
        }
    }

    /** Earlier messages for the model, the replied-to one first in priority. */
    JSONArray executionHistory(JSONObject conversation, JSONObject userMessage, JSONObject plan, long replyTo) throws Exception {
        // A replyTo of 0 passes an empty priority list.
        return ConversationContext.pack(conversation, userMessage, replyTo == 0 ? Collections.emptyList() : Collections.singletonList(replyTo), 10000);
    }

    /** The text with the conversation's assistant guide and, when use_knowledge is on, the knowledge notes. */
    String requestText(JSONObject conversation, String text) throws Exception {
        StringBuilder out = new StringBuilder();
        // With no conversation, the workspace's default assistant is used.
        String chosen = conversation == null ? workspace.optString("assistant") : conversation.optString("assistant");
        JSONArray assistants = workspaceArray("assistants");
        for (int i = 0; !chosen.isEmpty() && i < assistants.length(); i++) {
            JSONObject assistant = assistants.getJSONObject(i);
            // Only a matching assistant with non-blank text adds a guide.
            if (chosen.equals(assistant.optString("id")) && !assistant.optString("text").trim().isEmpty())
                out.append("راهنمای دستیار «").append(assistant.optString("title")).append("»:\n").append(assistant.optString("text").trim()).append("\n\n");
        }
        JSONArray notes = workspace.optBoolean("use_knowledge") ? workspaceArray("knowledge") : new JSONArray();
        for (int i = 0; i < notes.length(); i++)
            out.append(i == 0 ? "دانش من:\n" : "").append("- ").append(notes.getJSONObject(i).optString("title")).append(": ")
                .append(notes.getJSONObject(i).optString("text").trim()).append(i == notes.length() - 1 ? "\n\n" : "\n");
        // When nothing was added, the text is returned unchanged with no "پیام:" heading.
        return out.length() == 0 ? text : out.append("پیام:\n").append(text).toString();
    }

    /** The longest text a message may have: the plan's prompt_chars, or the account's own limit. */
    int promptLimit() { return QuotaPolicy.limit(state, "prompt_chars", state.optInt("prompt_chars", 12000)); }

    String chatFailure(Exception e) { return message(e); }

    JSONArray fileIds(ArrayList<Attachment> list) {
        JSONArray ids = new JSONArray();
        for (Attachment a : list) if (!a.id.isEmpty()) ids.put(a.id);
        return ids;
    }

    JSONObject file(String id) {
        JSONArray files = workspaceArray("files");
        for (int i = 0; i < files.length(); i++) if (files.optJSONObject(i) != null && files.optJSONObject(i).optString("id").equals(id)) return files.optJSONObject(i);
        return null;
    }

    /**
     * The key is built from loadedUid, so it names the loaded account's files.
     */
    private String fileKey(String id) { return "private_file_" + loadedUid + "_" + id; }

    Attachment loadFile(String id) throws Exception {
        JSONObject meta = file(id);
        // A missing metadata entry or missing bytes both give the same IOException; the mime type
        // defaults to application/octet-stream.
        byte[] bytes = meta == null ? null : vault.get(fileKey(id));
        if (bytes == null) throw new IOException("فایل محلی پیدا نشد؛ دوباره آن را پیوست کنید.");
        Attachment stored = new Attachment(meta.optString("name"), meta.optString("mime", "application/octet-stream"), bytes);
        stored.id = id;
        return stored;
    }

    /** Keeps new files in the vault and the workspace's files, and puts each file in the composer's attachments. */
    void addFiles(ArrayList<Attachment> list) throws Exception {
        JSONArray files = workspaceArray("files");
        for (Attachment a : list) {
            // A file with no id, or with an id unknown to this workspace, gets a new id, is stored
            // in the vault and gets a metadata row. Putting the array back keeps it even if it was
            // new.
            if (a.id.isEmpty() || file(a.id) == null) {
                a.id = String.valueOf(nextId());
                vault.put(fileKey(a.id), a.bytes);
                files.put(new JSONObject().put("id", a.id).put("name", a.name).put("mime", a.mime).put("bytes", a.bytes.length)
                    .put("created", System.currentTimeMillis() / 1000));
                workspace.put("files", files);
            }
            // Attachments are matched by id, so the same file is never attached twice.
            if (attachments.stream().noneMatch(attached -> attached.id.equals(a.id))) attachments.add(a);
        }
        save();
    }

    void attachStored(JSONObject file) throws Exception {
        // The check runs on the current attachments plus the new file, so max_files counts what is
        // already attached.
        ArrayList<Attachment> list = new ArrayList<>(attachments);
        list.add(loadFile(file.optString("id")));
        validateFiles(list);
        // Only the new file goes to addFiles. loadFile set its id, so addFiles finds the existing
        // metadata and does not store it again.
        addFiles(new ArrayList<>(list.subList(list.size() - 1, list.size())));
    }

    /** Takes a stored file out of the vault, the workspace's files and the composer's attachments, then saves. */
    void deleteStored(JSONObject file) throws Exception {
        String id = file.optString("id");
        // removeWorkspace saves, so the vault entry, the attachment and the metadata row all go
        // before the workspace is written.
        vault.remove(fileKey(id));
        attachments.removeIf(attachment -> attachment.id.equals(id));
        removeWorkspace("files", id);
    }

    /** Refuses more files than the site's file_policy allows (max_files) or a file over max_file_mb. */
    void validateFiles(ArrayList<Attachment> list) throws Exception {
        int count = filePolicyInt("max_files", 10), megabytes = filePolicyInt("max_file_mb", 8);
        if (list.size() > count) throw new IOException("بیشتر از " + count + " فایل در یک پیام پذیرفته نمی‌شود.");
        for (Attachment a : list)
            if (a.bytes.length > megabytes * 1024L * 1024L) throw new IOException("فایل «" + a.name + "» بزرگ‌تر از " + megabytes + " مگابایت است.");
    }

    int filePolicyInt(String key, int fallback) {
        JSONObject policy = state.optJSONObject("file_policy");
        return policy == null ? fallback : policy.optInt(key, fallback);
    }

    /**
     * Re-encodes each image in place (PNG, or JPEG for a JPEG), at most 2048 px on its long side; the
     * same bytes always give the same result, so a fingerprint taken earlier still matches.
     */
    ArrayList<Attachment> prepareImages(ArrayList<Attachment> list) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            Attachment a = list.get(i);
            Bitmap bitmap = a.mime.startsWith("image/") ? ChatTools.bitmap(a.bytes) : null;
            // Attachments that are not images, or that ChatTools.bitmap cannot read, are left
            // unchanged.
            if (bitmap == null) continue;
            // Any image mime without jpeg or jpg in it, such as image/webp, is re-encoded as PNG;
            // PNG output ignores the quality value of 90.
            boolean jpeg = a.mime.contains("jpeg") || a.mime.contains("jpg");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            bitmap.recycle();
            Attachment prepared = new Attachment(a.name, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
            // The id is copied so the prepared bytes still refer to the same stored file.
            prepared.id = a.id;
            list.set(i, prepared);
        }
        return list;
    }

    /** Keeps the answer's ad for its message (native_ad) and the answer's advertising status in state. */
    void captureAdvertising(JSONObject completed, long assistantId) throws JSONException {
        JSONObject ad = completed.optJSONObject("native_ad"), status = completed.optJSONObject("advertising_status");
        // An answer without native_ad leaves any earlier ad for that id in place.
        if (ad != null) nativeAds.put(assistantId, ad);
        if (status != null) state.put("advertising_status", status);
    }

    /** The site's work prompt catalogue: its categories and prompts. */
    JSONObject loadPromptCatalog() throws Exception { return post(new JSONObject().put("action", "prompt_catalog")); }
}
