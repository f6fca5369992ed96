/*
 * Tests the chat screen against the stub site, whose answers are built from the request (word
 * counts, file sizes, tool notes), so tests can assert on exact text. Each test launches the app,
 * signs in, and sends through the composer or the message menus. It then checks the message JSON
 * in the current conversation, the text drawn in each message view, and side effects such as saved
 * files, started activities and dialogs. The helpers open a message's menu, write test files to
 * the cache directory, feed a picked file back through the attachment menu, and read back what a
 * message view shows.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Site;

public class ChatTest extends Screen {
    @Test public void sendShowsTheStreamedAnswerAndKeepsIt() throws Exception {
        launch();
        Site.Account account = signIn("Sara");
        // 12001 characters is over the account's limit, so the send is refused and no conversation
        // is created; conversation stays 0.
        type("متن پیام", "ا".repeat(12001));
        press("ارسال پیام");
        assertEquals("متن پیام بیشتر از سقف حساب است؛ آن را کوتاه‌تر کنید.", activity.app.error);
        assertEquals(0, activity.app.conversation);
        type("متن پیام", "سلام دنیای روشن");
        press("ارسال پیام");
        // Waits for the partial stream view to appear mid-answer, before settle lets the answer
        // finish.
        until(() -> activity.streamView != null && activity.streamView.getText().toString().startsWith("پیام شما"));
        assertTrue(activity.app.busy && activity.streamView.isShown());
        settle();
        JSONArray messages = messages();
        assertEquals(2, messages.length());
        assertEquals("سلام دنیای روشن", shown(messages.getJSONObject(0)));
        assertTrue(shown(messages.getJSONObject(1)).startsWith("پیام شما 3 واژه دارد: «سلام دنیای روشن»."));
        // Conversations are saved in the vault under a per-account key as UTF-8 text that includes
        // the answer.
        String saved = new String(activity.app.vault.get("private_conversations_" + account.id), StandardCharsets.UTF_8);
        assertTrue(saved.contains("پیام شما 3 واژه دارد"));
    }

    @Test public void toolsAddSourcesAnAnalysisAndAnImageKeptAsAFile() throws Exception {
        launch();
        signIn("Tara");
        // All four tools are switched on before the single send.
        for (String tool : new String[] {"جست‌وجوی وب", "ساخت تصویر", "تحلیل", "تحقیق عمیق"}) tap(tool);
        send("باران پاییزی شهر");
        JSONObject answer = messages().getJSONObject(1);
        String shown = shown(answer);
        assertTrue(shown, shown.contains("تحلیل: بلندترین واژه «پاییزی» است.") && shown.contains("جست‌وجوی وب عمیق انجام شد.") && shown.contains("source1.example"));
        JSONObject image = activity.app.file(answer.getJSONArray("file_ids").getString(0));
        assertTrue(shown.contains("↗ " + image.getString("name")));
        byte[] png = activity.app.loadFile(image.getString("id")).bytes;
        // Bytes 1 to 3 of a PNG file spell PNG in its standard signature, which proves the stored
        // image is a real PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test public void attachAFileAPhotoAndACameraShotWithinTheFilePolicy() throws Exception {
        launch();
        signIn("Nima");
        // One byte over a mebibyte is refused, and the error names the file and the limit.
        attach("فایل", file("big.bin", new byte[1024 * 1024 + 1]));
        assertTrue(activity.app.error, activity.app.error.contains("big.bin") && activity.app.error.contains("1 مگابایت"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        attach("فایل", file("huge.bin", new byte[1024 * 1024 + 1]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView banner = (TextView) ((ViewGroup) activity.getWindow().getDecorView().findViewWithTag("transient-error-notice")).getChildAt(0);
        // The banner found three seconds after the second refusal shows the second file's name, so
        // the newer error replaced the earlier one.
        assertTrue(activity.app.error.contains("huge.bin") && banner.getText().toString().contains("huge.bin"));
        attach("فایل", file("notes.txt", "سیب و انار".getBytes(StandardCharsets.UTF_8)));
        attach("عکس‌ها", file("dot.png", Base64.getDecoder().decode(DOT)));
        press("پیوست و ابزارها");
        press("دوربین");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera result carries no data intent, so the test writes the image to the
        // EXTRA_OUTPUT uri the app supplied, where the app reads it.
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) { out.write(Base64.getDecoder().decode(DOT)); }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        assertEquals(3, activity.app.attachments.size());
        assertTrue(find("📎 notes.txt") != null && find("📎 dot.png") != null);
        tap("ارسال پیام");
        JSONArray messages = messages();
        // Sending with only attachments and no typed text stores a default prompt as the message
        // text.
        assertEquals("این فایل را بررسی کن.", messages.getJSONObject(0).getString("text"));
        String answer = shown(messages.getJSONObject(1));
        // 18 bytes is the UTF-8 length of the notes text: seven two-byte Persian letters and the
        // two-byte conjunction make 16, plus two one-byte spaces.
        assertTrue(answer, answer.contains("فایل notes.txt با 18 بایت خوانده شد.") && answer.contains("فایل dot.png با"));
        assertTrue(answer.contains("فایل camera-"));
        // A send clears the attachments and the pending camera uri.
        assertTrue(activity.app.attachments.isEmpty() && activity.cameraUri == null);
        type("متن پیام", "فایل را خلاصه کن");
        press("ارسال پیام");
        // A follow-up send while files sit in the conversation asks which ones to use; item 1
        // picks the image file alone.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        answer = shown(messages().getJSONObject(3));
        assertTrue(answer, answer.contains("فایل dot.png با") && !answer.contains("notes.txt"));
    }

    @Test public void pauseARunningAnswerThenResumeItToOneAnswer() throws Exception {
        launch();
        signIn("Leila");
        type("متن پیام", "یک داستان بلند بنویس دربارهٔ کوه و دریا و جنگل و شهر و باران و برف و آفتاب و ماه و ستاره و رود و دشت و باغ");
        press("ارسال پیام");
        // Waits until more than ten characters have streamed, so the pause has a real partial
        // answer to keep.
        until(() -> activity.app.receivedText.length() > 10);
        tap("توقف پاسخ");
        JSONObject conversation = activity.app.findConversation(activity.app.conversation);
        String partial = conversation.getJSONObject("paused_request").getString("partial");
        assertTrue(partial.length() > 10);
        assertEquals("paused", messages().getJSONObject(1).getString("status"));
        tap("ادامهٔ پاسخ");
        JSONArray messages = messages();
        assertEquals(2, messages.length());
        String answer = messages.getJSONObject(1).getString("text");
        assertTrue(answer.startsWith(partial) && answer.length() > partial.length() && answer.endsWith("«یک داستان بلند بنویس دربارهٔ کوه و دریا و جنگل و شهر و باران و برف و آفتاب و ماه و ستاره و رود و دشت و باغ»."));
        // What is drawn starts with the stored text, and further lines may follow it.
        assertTrue(shown(messages.getJSONObject(1)).startsWith(answer));
        // A further ChatFlow.send after the resume adds no messages, and the pause record is gone.
        ChatFlow.send(activity.app, true);
        settle();
        assertEquals(2, messages().length());
        assertTrue(!conversation.has("paused_request"));
    }

    @Test public void retryAFailedMessageAnAnswerAndAnAnswerWithWeb() throws Exception {
        launch();
        Site.Account account = signIn("Omid");
        // With the stub session's user at 0, the send fails and the message is kept, flagged
        // failed.
        session().user = 0;
        send("سلام دوباره");
        assertTrue(messages().getJSONObject(0).optBoolean("failed") && find("ارسال نشد.") != null);
        session().user = account.id;
        tap("تلاش مجدد");
        assertEquals(2, messages().length());
        assertTrue(!messages().getJSONObject(0).optBoolean("failed") && find("ارسال نشد.") == null);
        menu(messages().getJSONObject(1));
        tap("تلاش مجدد");
        // Retrying from the answer's menu adds a new question and answer pair instead of replacing
        // the old one.
        assertEquals(4, messages().length());
        menu(messages().getJSONObject(3));
        tap("جست‌وجوی وب");
        JSONArray messages = messages();
        assertEquals("سلام دوباره", messages.getJSONObject(4).getString("text"));
        assertTrue(shown(messages.getJSONObject(5)).contains("جست‌وجوی وب انجام شد.") && messages.getJSONObject(5).has("sources"));
        // The web choice from the menu applies to that one answer and leaves the app's web tool
        // off.
        assertTrue(!activity.app.web);
    }

    @Test public void editASentMessageContinuesInANewConversation() throws Exception {
        launch();
        signIn("Mina");
        send("نامه‌ای کوتاه");
        JSONObject original = activity.app.findConversation(activity.app.conversation);
        menu(messages().getJSONObject(0));
        press("ویرایش پیام");
        // Idling lets the edit dialog show before its EditText is filled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (View v : views(dialog.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("نامه‌ای بلند");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNotEquals(original.getLong("id"), activity.app.conversation);
        assertEquals("نامه‌ای کوتاه · ویرایش", activity.chatTitle.getText().toString());
        JSONArray messages = messages();
        assertEquals(2, messages.length());
        assertTrue(shown(messages.getJSONObject(1)).contains("«نامه‌ای بلند»"));
        // Editing leaves the original conversation untouched: the same first text and two
        // messages.
        assertEquals("نامه‌ای کوتاه", original.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals(2, original.getJSONArray("messages").length());
    }

    @Test public void continueAnAnswerInANewConversation() throws Exception {
        launch();
        signIn("Reza");
        send("اولین پرسش");
        JSONObject source = activity.app.findConversation(activity.app.conversation);
        menu(messages().getJSONObject(1));
        tap("ادامه در گفتگوی جدید");
        assertNotEquals(source.getLong("id"), activity.app.conversation);
        assertEquals(2, messages().length());
        send("پرسش بعدی");
        // The new conversation carries the two copied messages, which the stub's answer counts as
        // earlier context.
        assertTrue(shown(messages().getJSONObject(3)).contains("پیش از آن 2 پیام در گفتگو بود."));
        assertEquals(2, source.getJSONArray("messages").length());
    }

    @Test public void replyWithAReferenceAndReuseAMessagesFile() throws Exception {
        launch();
        signIn("Sima");
        attach("فایل", file("plan.txt", "alpha".getBytes(StandardCharsets.UTF_8)));
        attach("فایل", file("budget.csv", "a,1".getBytes(StandardCharsets.UTF_8)));
        send("یادداشت نخست");
        JSONObject first = messages().getJSONObject(0);
        menu(first);
        press("پاسخ با مرجع");
        send("ادامه بده");
        // The reply's reply_to points at the referenced message.
        assertEquals(first.getLong("id"), messages().getJSONObject(2).getLong("reply_to"));
        String answer = shown(messages().getJSONObject(3));
        // The byte counts are the ASCII lengths of alpha (5) and a,1 (3).
        assertTrue(answer, answer.contains("در پاسخ به «یادداشت نخست».") && answer.contains("فایل plan.txt با 5 بایت") && answer.contains("فایل budget.csv با 3 بایت"));
        menu(first);
        press("استفاده از فایل/تصویر");
        // Item 1 of the file list picks the second attachment, budget.csv.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertTrue(find("📎 budget.csv") != null);
        send("دوباره بخوان");
        answer = shown(messages().getJSONObject(5));
        assertTrue(answer, answer.contains("فایل budget.csv با 3 بایت خوانده شد.") && !answer.contains("plan.txt"));
    }

    @Test public void anAnswerBuildsAFileThatDownloads() throws Exception {
        launch();
        signIn("Aria");
        send("فایل words.csv بساز از سیب و انار");
        JSONObject file = activity.app.file(messages().getJSONObject(1).getJSONArray("file_ids").getString(0));
        assertEquals("generated_file", file.getString("kind"));
        tap("دریافت words.csv");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("words.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri saved = file("saved.csv", new byte[0]);
        // The create-document result is pointed at a test file so the written bytes can be read
        // back.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(saved));
        settle();
        String content = new String(Files.readAllBytes(new File(saved.getPath()).toPath()), StandardCharsets.UTF_8);
        // The CSV length column counts characters, not bytes: the four-letter Persian word gives 4
        // and words.csv gives 9.
        assertTrue(content, content.startsWith("word,length\nفایل,4\nwords.csv,9\n") && content.endsWith("انار,4\n"));
    }

    // ---- helpers ----

    /** Opens a message's menu: a long press on a user message, the "more" icon under an answer. */
    void menu(JSONObject message) {
        View box = activity.messageViews.get(message.optLong("id"));
        if ("user".equals(message.optString("role"))) box.performLongClick();
        else for (View v : views(box)) if ("گزینه‌های پاسخ".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
    }

    /**
     * Base64 image bytes used both as the photo attachment and as the camera output.
     */
    static final String DOT = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    Uri file(String name, byte[] bytes) throws Exception {
        // Files go into the cache directory under the given name, so a repeated name overwrites
        // the earlier file.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** Picks the file through the attachment menu's row. */
    void attach(String row, Uri uri) {
        press("پیوست و ابزارها");
        press(row);
        // The picker the menu started is answered at once with RESULT_OK and the uri as its data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** The texts shown in a message's view, one a line. */
    String shown(JSONObject message) {
        StringBuilder out = new StringBuilder();
        for (View v : views(activity.messageViews.get(message.optLong("id"))))
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(out.length() == 0 ? "" : "\n").append(((TextView) v).getText());
        return out.toString();
    }
}
