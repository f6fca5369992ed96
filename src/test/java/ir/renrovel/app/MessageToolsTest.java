/*
 * These tests cover the tools attached to chat messages: rating, copying and sharing, running code
 * blocks, spoken playback, in-conversation search, clarification forms, links with their sources
 * and media, dictation, and page reading on the device. Each test sends a message through the
 * composer and then checks the outcome in three places: the open conversation's message JSON, the
 * account's server data and the visible views. WebViews run no script here, so the Pages shadow
 * records every HTML string they are given; its static list is never cleared, and tests read only
 * its last entry.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import stubs.PublicWeb;
import stubs.Site;

/**
 * Registers Pages for every WebView created while this class's tests run.
 */
@Config(shadows = MessageToolsTest.Pages.class)
public class MessageToolsTest extends Screen {
    /** The device's https goes to the public web stand-in only. */

    @Test public void rateAnAnswerOnceForEachValue() throws Exception {
        launch();
        Site.Account account = signIn("Kian");
        send("سلام");
        tap("پاسخ مفید بود");
        // The second identical rating must not add another record; only the later dislike does,
        // which gives two entries.
        tap("پاسخ مفید بود");
        assertEquals("ممنون از نظر شما.", ShadowToast.getTextOfLatestToast());
        tap("پاسخ مفید نبود");
        JSONArray ratings = (JSONArray) account.data.get("feedback");
        assertEquals(2, ratings.length());
        JSONObject answer = messages().getJSONObject(1);
        assertEquals(answer.getString("request_id"), ratings.getJSONObject(0).getString("request_id"));
        assertEquals("like", ratings.getJSONObject(0).getString("value"));
        // The message keeps only its latest value, while the server has one record per distinct
        // value.
        assertEquals("dislike", answer.getString("feedback_value"));
        assertTrue(answer.getBoolean("feedback_synced112"));
    }

    @Test public void copyShareSelectAndRunACodeBlock() throws Exception {
        launch();
        signIn("Lida");
        // The sent text holds a fenced js block, so the answer is expected to contain one too.
        send("این را اجرا کن:\n```js\nconsole.log(6 * 7)\n```");
        JSONObject answer = messages().getJSONObject(1);
        String text = answer.getString("text");
        tap("کپی پاسخ");
        assertEquals(text, clip());
        tap("اشتراک‌گذاری پاسخ");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(text, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        tap("گزینه‌های پاسخ");
        tap("انتخاب متن");
        assertTrue(((TextView) find(text)).isTextSelectable());
        tap("کپی کد 1");
        // Copying code block 1 gives its body with the trailing newline but without the fence
        // lines.
        assertEquals("console.log(6 * 7)\n", clip());
        tap("اجرای این کد");
        tap("اجرا");
        // While the run is in progress the run button is disabled and the progress label is shown.
        assertFalse(find("اجرا").isEnabled());
        assertNotNull(find("در حال اجرا…"));
        // The last page handed to a WebView must embed the code as a quoted, escaped string
        // literal posted to a worker.
        assertTrue(Pages.loaded.get(Pages.loaded.size() - 1).contains("worker.postMessage(\"console.log(6 * 7)\\n\")"));
    }

    @Test public void listenToAnAnswerChunkByChunk() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration is derived from the file size: (bytes - 44) / 16, which for a 120-character
            // chunk of 44 + 120*960 bytes is 7200 ms, or 60 ms per character. The second argument
            // gives a 5 ms preparation delay, and null is returned for files the speech object did
            // not create.
            for (File file : activity.speech.files) if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) / 16), 5);
            return null;
        });
        launch();
        signIn("Mahan");
        send("یک جملهٔ بلند برای شنیدن دربارهٔ کوه‌های سبز و رودهای روشن و شهرهای آرام در بهار و دشت‌های پهناور در تابستان");
        String text = messages().getJSONObject(1).getString("text");
        tap("خواندن پاسخ با صدا");
        // Chunk count is the text length divided by 120, rounded up; the sent sentence is long
        // enough to give exactly two chunks.
        int chunks = (text.length() + 119) / 120;
        assertTrue(activity.speech.playing && chunks == 2);
        List<File> files = new ArrayList<>(activity.speech.files);
        assertEquals(chunks, files.size());
        // Each chunk file is 44 bytes plus 960 per character, so the first one holds min(120,
        // length) characters.
        assertEquals(44 + Math.min(120, text.length()) * 960, files.get(0).length());
        // 10 ms is past the 5 ms preparation delay, so the first player is already playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(players.get(0).isPlaying());
        // Advances the clock by the summed duration of every chunk (60 ms per character) plus 100
        // ms, so every chunk is played in turn and playback ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(text.length() * 60L + 100));
        assertEquals(chunks, players.size());
        // When playback ends, the playing flag clears and both chunk files are deleted.
        assertFalse(activity.speech.playing || files.get(0).exists() || files.get(1).exists());
    }

    @Test public void searchTheConversation() throws Exception {
        launch();
        signIn("Nava");
        send("سیب قرمز و سیب زرد");
        tap("جستجو در گفتگو");
        EditText query = (EditText) find("جستجو در متن گفتگو…");
        query.setText("سيب زرد");
        // The counter label shows the current match and the total: the first of two.
        assertNotNull(find("1 از 2"));
        tap("بعدی");
        assertNotNull(find("2 از 2"));
        // A whitespace-only query counts as no match.
        query.setText(" ");
        assertNotNull(find("پیدا نشد"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With nothing found, the positive button leaves the dialog open.
        assertTrue(dialog.isShowing());
        query.setText("زرد");
        tap("بعدی");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // With a match selected, the positive button closes the dialog and turns off followLatest,
        // so the list stays on the match and does not jump to the newest message.
        assertFalse(dialog.isShowing() || activity.followLatest);
        // The matched answer's row gets a highlight background.
        assertNotNull(activity.messageViews.get(messages().getJSONObject(1).getLong("id")).getBackground());
    }

    @Test public void answerTheClarificationQuestions() throws Exception {
        launch();
        signIn("Omid");
        tap("دستیار نوشتن");
        // The writing assistant replies with a form of three required questions instead of an
        // answer.
        tap("ارسال پیام");
        settle();
        assertEquals("پیش از پاسخ، 3 نکته را مشخص کنید.", messages().getJSONObject(1).getString("text"));
        assertNotNull(find("«قالب» را مشخص کنید."));
        List<EditText> answers = answerFields();
        answers.get(0).setText("بهار");
        answers.get(1).setText("کودکان");
        tap("ادامه");
        assertEquals("لطفاً به سؤال‌های ضروری پاسخ بدهید.", ShadowToast.getTextOfLatestToast());
        // An incomplete form adds no message: the conversation still has only the question and the
        // form.
        assertEquals(2, messages().length());
        answers.get(2).setText("شعر");
        tap("ادامه");
        JSONArray messages = messages();
        // Answers are sent as one line of label: value pairs joined by " · ", in form order.
        assertEquals("موضوع: بهار · مخاطب: کودکان · قالب: شعر", messages.getJSONObject(2).getString("text"));
        // The follow-up answer quotes the original request with each answer on its own line.
        assertTrue(messages.getJSONObject(3).getString("text").contains("«برای نوشتن متن کمکم کن.\nموضوع: بهار\nمخاطب: کودکان\nقالب: شعر»"));
        assertNotNull(find("پاسخ‌های تکمیلی ارسال شد."));
        // Four questions asked: the form shows three, and their answers are enough to go on.
        send("ابتدا زمان، مکان، بودجه و همراهان را بپرس.");
        answers = answerFields();
        assertEquals(3, answers.size());
        for (EditText answer : answers) answer.setText("فردا");
        tap("ادامه");
        // The summary, at index 6, holds the three shown fields only; the fourth question is never
        // asked.
        assertEquals("زمان: فردا · مکان: فردا · بودجه: فردا", messages().getJSONObject(6).getString("text"));
    }

    /** The shown clarification form's answer fields, in order. */
    private List<EditText> answerFields() {
        List<EditText> answers = new ArrayList<>();
        // Only the activity's decor view is scanned, not dialogs, and fields are matched by their
        // hint in tree order.
        for (View v : views(activity.getWindow().getDecorView())) if (v instanceof EditText && "پاسخ خود را بنویسید".contentEquals(((EditText) v).getHint())) answers.add((EditText) v);
        return answers;
    }

    @Test public void linksSourcesWebImagesAndTheVideoPlayer() throws Exception {
        launch();
        signIn("Parsa");
        tap("جست‌وجوی وب");
        // One public https link and one http link to a private address.
        send("ببین https://news.example/a و http://10.0.0.1/x");
        JSONObject answer = messages().getJSONObject(1);
        List<String> links = new ArrayList<>();
        for (View v : views(activity.messageViews.get(answer.getLong("id")))) {
            if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) continue;
            Spanned body = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : body.getSpans(0, body.length(), ClickableSpan.class)) {
                String label = body.subSequence(body.getSpanStart(span), body.getSpanEnd(span)).toString();
                links.add(label);
                // Each clickable span is clicked in turn: the public one must open its full URL,
                // and any other must show the refusal toast.
                span.onClick(v);
                if (label.equals("news.example")) assertEquals("https://news.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
                else assertEquals("پیوند معتبر نیست یا اعتبار بررسی پخش پایان یافته است.", ShadowToast.getTextOfLatestToast());
            }
        }
        links.sort(null);
        // Sorting makes the check independent of span order: exactly the public host's label and
        // the generic link label.
        assertEquals(Arrays.asList("news.example", "پیوند"), links);
        // The refused link must not have started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        String source = answer.getJSONArray("sources").getJSONObject(0).getString("url");
        tap("دربارهٔ ببین · " + source);
        assertEquals(source, shadowOf(activity).getNextStartedActivity().getDataString());
        tap("تصویر از اینترنت: تصویر «ببین»");
        assertNotNull(find("دریافت عکس"));
        tap("▶ ویدیوی «ببین»");
        String video = answer.getJSONArray("media").getJSONObject(1).getString("url");
        // The player page embeds a frame whose src is built from the last path segment of the
        // second media entry's url.
        assertTrue(Pages.loaded.get(Pages.loaded.size() - 1).contains("src='https://www.aparat.com/video/video/embed/videohash/" + video.substring(video.lastIndexOf('/') + 1) + "/vt/frame'"));
        assertNotNull(activity.videoDialog);
        tap("بستن پخش‌کننده");
        // Closing the player clears videoDialog.
        assertNull(activity.videoDialog);
    }

    @Test public void dictationAddsToTheDraftWhileAllowed() throws Exception {
        launch();
        Site.Account account = signIn("Rana");
        field("متن پیام").setText("سلام");
        tap("گفتن پیام");
        Intent speak = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speak.getAction());
        // Two alternatives are returned, and only the first is appended to the draft after a
        // space.
        shadowOf(activity).receiveResult(speak, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("حالت خوب است", "حالت خوبه"))));
        assertEquals("سلام حالت خوب است", field("متن پیام").getText().toString());
        // The server turns dictation off in the account's feature access, and the refresh that
        // follows must apply it.
        account.data.put("detail_access", new JSONObject("{\"features\":{\"dictation\":false}}"));
        activity.app.refresh();
        settle();
        assertFalse(activity.root.findViewWithTag("dictation-control").isEnabled());
        tap("گفتن پیام");
        // With the control disabled, tapping it starts no recognizer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void theSiteHasTheDeviceReadAPageDuringAWebAnswer() throws Exception {
        // Publishes an article page on the local web server at a documentation-range address.
        PublicWeb.start().publish("203.0.113.10", "/article", "<html><head><title>باغ انار</title></head><body><article><p>درختان انار در پاییز میوه می‌دهند و باغ سرخ می‌شود.</p></article></body></html>");
        launch();
        signIn("Sahar");
        tap("جست‌وجوی وب");
        send("این صفحه را بخوان https://203.0.113.10/article");
        // The answer ends with the page title, its word count (12, the title words included) and
        // its opening words, read on the device.
        assertTrue(messages().getJSONObject(1).getString("text").endsWith("\nصفحهٔ «باغ انار» روی دستگاه خوانده شد: 12 واژه، آغازش «باغ انار درختان انار در پاییز»."));
        send("این یکی را هم بخوان https://127.0.0.1/private");
        // A loopback address is not read, and the answer says so with the raw URL.
        assertTrue(messages().getJSONObject(3).getString("text").endsWith("\nصفحهٔ https://127.0.0.1/private روی دستگاه خوانده نشد."));
    }

    // ---- helpers ----

    /** Remembers every page a web view is given as data (web views run no script here). */
    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        /**
         * Static and shared by all tests in the run, and never cleared.
         */
        static final List<String> loaded = new ArrayList<>();

        @Override @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The base shadow still records the load, so the usual WebView shadow queries keep
            // working.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            loaded.add(data);
        }
    }

    /**
     * Reads the text of the primary clip's first item and fails with an exception if nothing was
     * copied.
     */
    String clip() { return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }
}
