// Stand-in for the site's message tools, in memory: ratings of answers (chat_feedback), speech as
// WAV chunks whose length follows the text (speech), clarification questions a plan asks when the
// text says what to ask first and the follow-up built from their answers (clarification_prepare208),
// the media of a web answer (a video link on Aparat, a PNG drawn from the text), and the page a web
// answer asks the device to read when the text asks for one (page_read, answered by chat_client_page).
package stubs;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteTools {
    static final Map<Site, SiteTools> all = new ConcurrentHashMap<>();
    static final Pattern ASK = Pattern.compile("\\s*ابتدا (.+?) را بپرس\\.?"), PAGE = Pattern.compile("https://[^\\s«»\"<>]+");
    final Site site;
    final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    final Map<String, JSONObject> pages = new ConcurrentHashMap<>();

    SiteTools(Site site) { this.site = site; }

    public static void register(Site site) throws Exception {
        SiteTools tools = new SiteTools(site);
        all.put(site, tools);
        site.features.put("speech_enabled", true);
        site.actions.put("chat_feedback", tools::feedback);
        site.actions.put("speech", tools::speech);
        site.actions.put("clarification_prepare208", tools::prepare);
        site.actions.put("chat_client_page", tools::page);
    }

    static SiteTools of(Site site) { return all.get(site); }

    /** Each rating is kept in the account's "feedback" list, newest last. */
    JSONObject feedback(Site.Request request) throws Exception {
        Site.Account account = request.signedIn();
        String value = request.field("value");
        if (request.field("request_id").isEmpty() || !value.matches("like|dislike")) throw new Site.Refusal(400, "feedback", "بازخورد معتبر نیست.");
        JSONArray ratings = (JSONArray) account.data.computeIfAbsent("feedback", k -> new JSONArray());
        ratings.put(new JSONObject().put("request_id", request.field("request_id")).put("message_id", request.field("message_id")).put("value", value));
        return new JSONObject().put("ok", true).put("value", value);
    }

    /** The text read aloud: one WAV chunk for each 120 characters. */
    JSONObject speech(Site.Request request) throws Exception {
        request.signedIn();
        String text = request.field("text").trim();
        if (text.isEmpty()) throw new Site.Refusal(400, "speech_text", "متنی برای خواندن نیست.");
        JSONArray chunks = new JSONArray();
        for (int at = 0; at < text.length(); at += 120)
            chunks.put(new JSONObject().put("mime", "audio/wav").put("audio_base64", Base64.getEncoder().encodeToString(wav(text.substring(at, Math.min(text.length(), at + 120))))));
        return new JSONObject().put("ok", true).put("speech", new JSONObject().put("chunks", chunks));
    }

    /** 8 kHz 16-bit mono, 60 ms of tone for each character, its pitch drawn from the character. */
    static byte[] wav(String piece) {
        int perChar = 480, samples = piece.length() * perChar;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * (200 + piece.charAt(i / perChar) % 400) * i / 8000) * 8000));
        return b.array();
    }

    /** Called by chat_plan: a text saying "ابتدا … را بپرس" gets one question for each thing named, unless answered already. */
    void clarify(Site.Request request, String text, JSONObject context, JSONObject plan, JSONObject answer) throws Exception {
        Matcher ask = ASK.matcher(text);
        if (context.has("clarification208") || !ask.find()) return;
        String[] topics = ask.group(1).split("،\\s*|\\s+و\\s+");
        JSONArray questions = new JSONArray();
        for (int i = 0; i < topics.length; i++) questions.put(new JSONObject().put("id", "q" + (i + 1)).put("question", "«" + topics[i] + "» را مشخص کنید."));
        String ticket = site.token(16), note = "پیش از پاسخ، " + topics.length + " نکته را مشخص کنید.";
        tickets.put(ticket, new JSONObject().put("account", request.signedIn().id).put("text", ask.replaceFirst("").trim()).put("topics", new JSONArray(topics)));
        plan.put("clarification", note);
        answer.put("request_id", request.field("request_id"))
            .put("clarification208", new JSONObject().put("text", note).put("questions", questions).put("ticket", ticket));
    }

    /**
     * The follow-up of answered questions (the first three need an answer, as the app shows only
     * those): the text for the plan and the line shown as the user's message.
     */
    JSONObject prepare(Site.Request request) throws Exception {
        Site.Account account = request.signedIn();
        JSONObject ticket = tickets.get(request.field("ticket"));
        if (ticket == null || ticket.getLong("account") != account.id) throw new Site.Refusal(404, "clarification_ticket", "این پرسش‌ها دیگر معتبر نیست.");
        JSONObject answers = new JSONObject(request.field("answers"));
        JSONArray topics = ticket.getJSONArray("topics");
        StringBuilder text = new StringBuilder(ticket.getString("text")), shown = new StringBuilder();
        for (int i = 0; i < topics.length(); i++) {
            String value = answers.optString("q" + (i + 1)).trim();
            if (value.isEmpty()) {
                if (i < 3) throw new Site.Refusal(400, "clarification_answers", "به همهٔ پرسش‌ها پاسخ دهید.");
                continue;
            }
            text.append('\n').append(topics.getString(i)).append(": ").append(value);
            shown.append(i == 0 ? "" : " · ").append(topics.getString(i)).append(": ").append(value);
        }
        tickets.remove(request.field("ticket"));
        return new JSONObject().put("ok", true).put("response", new JSONObject().put("ticket", request.field("ticket")).put("answers", answers))
            .put("text", text.toString()).put("display_text212", shown.toString());
    }

    /** A web answer's media: a video link on Aparat named from the text and a PNG drawn from it. */
    static JSONArray media(String text) throws Exception {
        String word = text.trim().split("\\s+")[0];
        return new JSONArray()
            .put(new JSONObject().put("type", "image").put("title", "تصویر «" + word + "»").put("url", "data:image/png;base64," + Base64.getEncoder().encodeToString(SiteChat.png(text))))
            .put(new JSONObject().put("type", "video").put("title", "ویدیوی «" + word + "»").put("url", "https://www.aparat.com/v/" + String.format("%08x", text.hashCode())));
    }

    /**
     * During a web answer whose text asks to read ("بخوان") a page named by its https address: asks
     * the device to read it, waits for the
     * chat_client_page reply (until the command's time is up or the answer is paused) and tells
     * what the page holds.
     */
    String readPage(OutputStream out, Site.Request request, String id, BooleanSupplier paused) throws Exception {
        Matcher named = PAGE.matcher(request.field("text"));
        if (!request.field("text").contains("بخوان") || !named.find()) return "";
        String url = named.group().replaceAll("[.,;!?،؛؟]+$", ""), nonce = site.token(24);
        JSONObject wait = new JSONObject().put("account", request.signedIn().id).put("url", url).put("done", new CountDownLatch(1));
        pages.put(id + ":" + nonce, wait);
        SiteChat.line(out, new JSONObject().put("type", "stage").put("text", "در حال خواندن صفحه روی دستگاه…"));
        SiteChat.line(out, new JSONObject().put("type", "page_read").put("command", new JSONObject().put("request_id", id).put("nonce", nonce).put("url", url).put("timeout_ms", 8000)));
        long end = System.currentTimeMillis() + 10000;
        while (!((CountDownLatch) wait.get("done")).await(50, TimeUnit.MILLISECONDS) && !paused.getAsBoolean() && System.currentTimeMillis() < end) { }
        pages.remove(id + ":" + nonce);
        JSONObject reply = wait.optJSONObject("reply");
        if (reply == null || reply.optInt("status") != 200) return "\nصفحهٔ " + url + " روی دستگاه خوانده نشد.";
        String[] words = reply.optString("content").trim().split("\\s+");
        return "\nصفحهٔ «" + reply.optString("title") + "» روی دستگاه خوانده شد: " + words.length + " واژه، آغازش «"
            + String.join(" ", java.util.Arrays.copyOf(words, Math.min(6, words.length))) + "».";
    }

    /** The device's reading of a page this site asked for. */
    JSONObject page(Site.Request request) throws Exception {
        Site.Account account = request.signedIn();
        JSONObject wait = pages.get(request.field("request_id") + ":" + request.field("nonce"));
        if (wait == null || wait.getLong("account") != account.id || !wait.getString("url").equals(request.field("url"))) throw new Site.Refusal(404, "page_command", "این صفحه خواسته نشده بود.");
        wait.put("reply", new JSONObject().put("status", Integer.parseInt(request.field("status"))).put("title", request.field("title")).put("content", request.field("content")));
        ((CountDownLatch) wait.get("done")).countDown();
        return new JSONObject().put("ok", true);
    }
}
