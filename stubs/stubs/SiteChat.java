// Stand-in for the site's chat (/api.php actions chat_plan, chat and chat_pause), in memory: a plan
// from the request's tools and context (an asset choice when the text names a file and several are
// in context), then a reply computed from the request streamed as one JSON event a line (stage,
// text deltas, the completed answer), with web sources, a PNG drawn from the prompt and generated
// files; a pause ends the running stream with chat_paused. SiteAds admits the request (maintenance,
// free quota) and adds the account's advertising status and an ad to the answer. SiteTools adds
// clarification questions to a plan, and media and the reading of a page on the device to a web
// answer.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteChat {
    final Site site;
    final Map<String, JSONObject> plans = new ConcurrentHashMap<>();
    final Set<String> paused = ConcurrentHashMap.newKeySet();

    SiteChat(Site site) { this.site = site; }

    public static void register(Site site) {
        SiteChat chat = new SiteChat(site);
        site.actions.put("chat_plan", chat::plan);
        site.actions.put("chat", chat::chat);
        site.actions.put("chat_pause", chat::pause);
        site.state.add((request, state) -> state.put("file_policy", policy()));
    }

    static JSONObject policy() throws Exception { return new JSONObject().put("max_files", 4).put("max_file_mb", 1); }

    JSONObject plan(Site.Request request) throws Exception {
        request.signedIn();
        SiteAds.admit(request);
        String text = request.field("text");
        JSONObject context = new JSONObject(request.field("context")), tools = context.optJSONObject("manual_tools");
        JSONArray assets = context.getJSONArray("assets"), explicit = context.getJSONArray("explicit_asset_ids");
        JSONObject plan = new JSONObject().put("web_search", tools.optBoolean("web")).put("deep_research", tools.optBoolean("deep"))
            .put("image", tools.optBoolean("image")).put("analysis", tools.optBoolean("analysis")).put("required_asset_ids", explicit);
        Matcher build = Pattern.compile("([\\w-]+\\.(txt|csv|md|json))").matcher(text);
        if (text.contains("بساز") && build.find()) plan.put("build_file", build.group(1));
        else if (text.contains("فایل") && context.getJSONArray("current_uploads").length() == 0 && explicit.length() == 0) {
            if (assets.length() == 1) explicit.put(assets.getJSONObject(0).getString("id"));
            else if (assets.length() > 1) plan.put("needs_user_asset_choice", true).put("clarification", "کدام فایل را می‌گویید؟");
        }
        String token = site.token(16);
        plans.put(token, new JSONObject().put("plan", plan).put("request_id", request.field("request_id")).put("reply_to", context.optLong("reply_to")));
        JSONObject answer = new JSONObject().put("ok", true).put("plan", plan).put("plan_token", token).put("file_policy", policy());
        SiteTools.of(site).clarify(request, text, context, plan, answer);
        return answer;
    }

    JSONObject pause(Site.Request request) throws Exception {
        request.signedIn();
        paused.add(request.field("request_id"));
        return new JSONObject().put("ok", true);
    }

    JSONObject chat(Site.Request request) throws Exception {
        request.signedIn();
        String id = request.field("request_id");
        JSONObject planned = plans.remove(request.field("plan_token"));
        if (planned == null || !id.equals(planned.getString("request_id"))) throw new Site.Refusal(400, "plan", "برنامهٔ پاسخ معتبر نیست.");
        if (new JSONArray(request.field("upload_bindings")).length() != request.files.size()) throw new Site.Refusal(400, "uploads", "فایل‌ها با مشخصات درخواست نمی‌خوانند.");
        JSONObject plan = planned.getJSONObject("plan");
        String text = request.field("text"), reply = reply(request, plan, planned.optLong("reply_to")), partial = request.field("resume_partial");
        JSONObject result = new JSONObject().put("ok", true).put("request_id", id).put("message", new JSONObject()).put("execution_plan", plan);
        if ("1".equals(request.field("web"))) result.put("sources", sources(text, plan.optBoolean("deep_research") ? 4 : 2));
        if ("1".equals(request.field("web"))) result.getJSONObject("message").put("media", SiteTools.media(text));
        if ("1".equals(request.field("image"))) result.put("image_data_url", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(text)));
        if (plan.has("build_file")) result.put("artifacts", new JSONArray().put(artifact(plan.getString("build_file"), text)));
        SiteAds.answer(request, result);
        OutputStream out = open(request.exchange);
        if ("1".equals(request.field("web"))) reply += SiteTools.of(site).readPage(out, request, id, () -> paused.contains(id));
        String rest = reply.startsWith(partial) ? reply.substring(partial.length()) : reply;
        result.getJSONObject("message").put("text", rest);
        SiteAccount.of(site).use(request.signedIn(), text.trim().split("\\s+").length, rest.trim().split("\\s+").length,
                "1".equals(request.field("image")), "1".equals(request.field("web")));
        stream(out, id, rest, result);
        return null;
    }

    /** The reply: what the text holds, the history, the replied-to message, the files and the tools. */
    static String reply(Site.Request request, JSONObject plan, long replyTo) throws Exception {
        String text = request.field("text").trim();
        String[] words = text.split("\\s+");
        StringBuilder out = new StringBuilder("پیام شما " + words.length + " واژه دارد: «" + text + "».");
        JSONArray history = new JSONArray(request.field("history_json"));
        if (history.length() > 0) out.append(" پیش از آن ").append(history.length()).append(" پیام در گفتگو بود.");
        for (int i = 0; i < history.length(); i++)
            if (history.getJSONObject(i).optString("id").equals(String.valueOf(replyTo)))
                out.append(" در پاسخ به «").append(history.getJSONObject(i).optString("text").split("\n")[0]).append("».");
        for (Site.Part file : request.files) out.append("\nفایل ").append(file.filename).append(" با ").append(file.bytes.length).append(" بایت خوانده شد.");
        if (plan.optBoolean("analysis")) {
            String longest = "";
            for (String w : words) if (w.length() > longest.length()) longest = w;
            out.append("\nتحلیل: بلندترین واژه «").append(longest).append("» است.");
        }
        if ("1".equals(request.field("web"))) out.append("\nجست‌وجوی وب ").append(plan.optBoolean("deep_research") ? "عمیق " : "").append("انجام شد.");
        if (plan.optBoolean("image")) out.append("\nتصویری از این متن کشیده شد.");
        if (plan.has("build_file")) out.append("\nفایل ").append(plan.getString("build_file")).append(" ساخته شد.");
        return out.toString();
    }

    static JSONArray sources(String text, int count) throws Exception {
        JSONArray sources = new JSONArray();
        String[] words = text.trim().split("\\s+");
        for (int i = 0; i < count; i++) {
            String word = words[i % words.length];
            sources.put(new JSONObject().put("title", "دربارهٔ " + word).put("url", "https://source" + (i + 1) + ".example/search?q=" + URLEncoder.encode(word, "UTF-8")));
        }
        return sources;
    }

    static JSONObject artifact(String name, String text) throws Exception {
        StringBuilder content = new StringBuilder("word,length\n");
        for (String w : text.trim().split("\\s+")) content.append(w).append(',').append(w.codePointCount(0, w.length())).append('\n');
        byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 255));
        return new JSONObject().put("name", name).put("data_base64", Base64.getEncoder().encodeToString(bytes)).put("size", bytes.length)
            .put("sha256", sha).put("description", "واژه‌های درخواست و طول هر کدام");
    }

    /** A 64×64 PNG whose colours come from the prompt's characters. */
    static byte[] png(String prompt) throws IOException {
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int c = prompt.charAt((x / 8 + y / 8 * 8) % prompt.length());
                raw.write(c * 37); raw.write(c * 91); raw.write(x * y + c);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) { raw.writeTo(z); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(body);
        int32(out, body.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII)); out.write(body);
        int32(out, crc.getValue());
    }

    static void int32(ByteArrayOutputStream out, long v) { for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (v >> shift)); }

    /** Starts the streamed answer. */
    static OutputStream open(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    /** Streams a stage, the text a few characters at a time, then the completed answer; a pause ends it with chat_paused. */
    void stream(OutputStream output, String id, String text, JSONObject result) throws Exception {
        try (OutputStream out = output) {
            line(out, new JSONObject().put("type", "stage").put("text", "در حال نوشتن پاسخ…"));
            for (String piece : text.split("(?<= )")) {
                if (paused.remove(id)) {
                    line(out, new JSONObject().put("type", "error").put("status", 409).put("code", "chat_paused").put("error", "پاسخ متوقف شد."));
                    return;
                }
                line(out, new JSONObject().put("type", "delta").put("text", piece));
                Thread.sleep(25);
            }
            line(out, new JSONObject().put("type", "done").put("result", result));
        }
    }

    static void line(OutputStream out, JSONObject event) throws IOException {
        out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
