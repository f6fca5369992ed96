/*
 * Signs a fresh account in and drives the drawer and its panels through visible labels. The tests
 * check the effects in the app's workspace object, its conversations array, its vault and its
 * prefs, as well as on screen. Conversations are seeded straight into app.array("conversations")
 * in the shape seed builds, and timestamps relative to NOW choose the history heading each falls
 * under. Side panels are closed with activePanel.dismiss before the drawer is used again, and list
 * dialogs are answered through choose. The class-level qualifier fixes the screen size for every
 * test.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Site;

/** The drawer's history, conversation options, projects, assistants, knowledge, files, settings, outputs, export. */
@Config(qualifiers = "w411dp-h891dp")
public class WorkspaceTest extends Screen {
    /**
     * Seconds since the epoch, taken once when the class loads; seeded timestamps are in seconds
     * too.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    @Test public void historyIsBrowsedSearchedSwitchedAndRestarted() throws Exception {
        open("Sara History");
        JSONObject bread = seed("دستور پخت نان", NOW - 40 * 86400, "نان چطور پخته می‌شود؟", "با آرد، آب و خمیرمایه.");
        seed("برنامهٔ سفر", NOW, "سفر به شیراز", "سه روز کافی است.");
        // The pinned flag is set on the object seed returned; the test relies on that object being
        // the one held in the app's array, as later checks on meeting and shopping also do.
        seed("کتاب‌ها", NOW - 86400 * 3, "یک رمان", "بوف کور").put("pinned", true);
        tap("منو");
        for (String heading : new String[] {"سنجاق‌شده", "امروز", "گفتگوهای پیشین"}) assertNotNull(heading, find(heading));
        // This word occurs only in the bread chat's answer, so the search reaches message text and
        // hides the travel chat.
        type("جست‌وجوی گفتگوها…", "خمیرمایه");
        assertNotNull(find("نتایج جست‌وجو"));
        assertNull(find("برنامهٔ سفر"));
        type("جست‌وجوی گفتگوها…", "نان");
        tap("دستور پخت نان");
        assertEquals(bread.getLong("id"), activity.app.conversation);
        assertNotNull(find("با آرد، آب و خمیرمایه."));
        tap("منو");
        tap("گفتگوی جدید");
        // Starting a new chat sets conversation to 0 and clears the shown messages.
        assertEquals(0, activity.app.conversation);
        assertNull(find("با آرد، آب و خمیرمایه."));
    }

    @Test public void conversationIsRenamedPinnedMovedAndDeleted() throws Exception {
        Site.Account account = open("Reza Options");
        activity.app.addWorkspace("projects", new JSONObject().put("id", "p1").put("title", "کار"));
        JSONObject meeting = seed("یادداشت جلسه", NOW, "جلسه ساعت ده", "ثبت شد."), shopping = seed("فهرست خرید", NOW - 60, "شیر و نان", "باشه.");
        tap("منو");
        tap("گزینه‌های گفتگو یادداشت جلسه");
        choose("تغییر نام");
        // A title of only spaces is refused and the stored title stays unchanged.
        type("عنوان گفتگو", "   ");
        tap("ذخیره");
        assertEquals("عنوان را وارد کنید.", field("عنوان گفتگو").getError().toString());
        assertEquals("یادداشت جلسه", meeting.getString("title"));
        type("عنوان گفتگو", "جلسهٔ دوشنبه");
        tap("ذخیره");
        assertNotNull(find("جلسهٔ دوشنبه"));
        tap("گزینه‌های گفتگو فهرست خرید");
        choose("سنجاق کردن");
        assertTrue(shopping.getBoolean("pinned"));
        assertNotNull(find("سنجاق‌شده"));
        tap("گزینه‌های گفتگو جلسهٔ دوشنبه");
        choose("انتقال به پروژه");
        choose("کار");
        assertEquals("p1", meeting.getString("project_id"));
        tap("گزینه‌های گفتگو فهرست خرید");
        choose("حذف گفتگو");
        tap("حذف");
        assertNull(find("فهرست خرید"));
        // The vault entry for this account holds the saved conversations as UTF-8 JSON, so the
        // rename, the move and the delete must all have been written there.
        String saved = new String(activity.app.vault.get("private_conversations_" + account.id), StandardCharsets.UTF_8);
        assertTrue(saved.contains("جلسهٔ دوشنبه") && saved.contains("\"project_id\":\"p1\"") && !saved.contains("فهرست خرید"));
    }

    @Test public void projectHoldsContextAndItsConversations() throws Exception {
        open("Mina Projects");
        tap("منو");
        tap("پروژه‌ها");
        tap("پروژهٔ جدید");
        type("عنوان", "پایان‌نامه");
        tap("ذخیره");
        JSONObject project = activity.app.workspaceArray("projects").getJSONObject(0);
        tap("پایان‌نامه");
        tap("زمینه و دستورهای پروژه");
        type("دستورهای ثابت پروژه", "منابع فارسی باشد");
        tap("ذخیرهٔ زمینهٔ پروژه");
        assertEquals("منابع فارسی باشد", project.getString("instructions"));
        tap("منو");
        tap("پروژه‌ها");
        tap("پایان‌نامه");
        tap("گفتگوی جدید در این پروژه");
        send("فصل اول را خلاصه کن");
        JSONObject chat = activity.app.findConversation(activity.app.conversation);
        // A chat started from the project carries that project's id.
        assertEquals(project.getString("id"), chat.getString("project_id"));
        tap("منو");
        tap("پروژه‌ها");
        tap("حذف پروژه");
        tap("حذف");
        assertEquals(0, activity.app.workspaceArray("projects").length());
        // Deleting the project removes project_id from its chats and unsets current_project.
        assertFalse(chat.has("project_id") || activity.app.workspace.has("current_project"));
    }

    @Test public void chosenAssistantGuidesTheAnswer() throws Exception {
        open("Ali Assistants");
        tap("منو");
        tap("دستیارها");
        tap("دستیار جدید");
        type("عنوان", "ویراستار");
        tap("ذخیره");
        // A title alone is refused; the guidance text is required too.
        assertEquals("متن را وارد کنید.", field("راهنما یا متن یادداشت").getError().toString());
        type("راهنما یا متن یادداشت", "پاسخ را رسمی بنویس");
        tap("ذخیره");
        tap("انتخاب این دستیار");
        assertEquals("دستیار انتخاب شد.", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.app.workspaceArray("assistants").getJSONObject(0).getString("id"), activity.app.workspace.getString("assistant"));
        send("سلام");
        // The test expects the reply to contain the chosen assistant's guidance text.
        assertTrue(lastAnswer().contains("پاسخ را رسمی بنویس"));
    }

    @Test public void knowledgeNotesFeedAnswersUpToAHundred() throws Exception {
        open("Leila Knowledge");
        // Notes 1 to 99 are added directly, so the note saved through the panel is the hundredth
        // and the next one is refused at the cap, with the count still 100.
        for (int i = 1; i < 100; i++) activity.app.addWorkspace("knowledge", new JSONObject().put("id", "n" + i).put("title", "یادداشت " + i).put("text", "متن " + i));
        tap("منو");
        tap("دانش من");
        tap("یادداشت جدید");
        type("عنوان", "ساعت کاری");
        type("راهنما یا متن یادداشت", "دفتر از ۹ تا ۱۷ باز است");
        tap("ذخیره");
        assertEquals(100, activity.app.workspaceArray("knowledge").length());
        tap("یادداشت جدید");
        type("عنوان", "صدویکم");
        type("راهنما یا متن یادداشت", "بیش از سقف");
        tap("ذخیره");
        assertEquals("تعداد موارد به سقف رسیده است.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, activity.app.workspaceArray("knowledge").length());
        activity.activePanel.dismiss();
        settings();
        // With this setting switched on, the reply is expected to quote the note saved above.
        tap("استفاده از دانش من در گفتگو");
        activity.activePanel.dismiss();
        send("ساعت کاری دفتر؟");
        assertTrue(lastAnswer().contains("دفتر از ۹ تا ۱۷ باز است"));
    }

    @Test public void storedFileIsListedAttachedAndDeleted() throws Exception {
        Site.Account account = open("Omid Files");
        String key = "private_file_" + account.id + "_f1";
        activity.app.vault.put(key, new byte[1536]);
        activity.app.addWorkspace("files", new JSONObject().put("id", "f1").put("name", "notes.txt").put("mime", "text/plain").put("bytes", 1536));
        tap("منو");
        tap("فایل‌ها");
        // 1536 bytes shown as 1.5 kilobytes (1536 / 1024), formatted under the fa locale as the
        // test expects the app to.
        assertNotNull(find(String.format(new Locale("fa"), "%.1f کیلوبایت", 1.5)));
        tap("گفتگوی مرتبط");
        // The file has never been sent in a chat, so there is no related conversation to open.
        assertEquals("این فایل هنوز در گفتگویی ارسال نشده است.", ShadowToast.getTextOfLatestToast());
        tap("پیوست به گفتگو");
        assertEquals("f1", activity.app.attachments.get(0).id);
        tap("منو");
        tap("فایل‌ها");
        tap("حذف از دستگاه");
        tap("حذف");
        assertNotNull(find("هنوز فایلی اضافه نشده است."));
        // Deleting from the device removes the vault bytes, drops the attachment and takes the
        // name out of the saved workspace.
        assertNull(activity.app.vault.get(key));
        assertTrue(activity.app.attachments.isEmpty());
        assertFalse(new String(activity.app.vault.get("private_workspace_" + account.id), StandardCharsets.UTF_8).contains("notes.txt"));
    }

    @Test public void chatSettingsTakeEffect() throws Exception {
        Site.Account account = open("Hana Settings");
        activity.app.vault.put("private_file_" + account.id + "_f2", new byte[10]);
        activity.app.addWorkspace("files", new JSONObject().put("id", "f2").put("name", "a.txt").put("bytes", 10));
        seed("گفتگوی قدیمی", NOW, "سلام", "درود");
        settings();
        tap("چرخش لوگو هنگام انتظار");
        tap("فهرست گفتگوها جمع‌وجورتر باشد");
        // animate_logo defaults to true here, so false proves the tap turned it off.
        assertFalse(activity.prefs.getBoolean("animate_logo", true));
        String zone = "منطقهٔ زمانی؛ خودکار / Asia/Tehran";
        type(zone, "Mars/Olympus");
        tap("ذخیرهٔ منطقهٔ زمانی");
        // An unknown zone is refused and nothing is stored, so timezone keeps its empty default.
        assertEquals("منطقهٔ زمانی معتبر وارد کنید.", field(zone).getError().toString());
        assertEquals("", activity.prefs.getString("timezone", ""));
        type(zone, "Asia/Tokyo");
        tap("ذخیرهٔ منطقهٔ زمانی");
        tap("رنگ محیط گفتگو");
        choose("سبز زمردی");
        // Picking the green item sets this accent, and dark mode switches the background.
        assertEquals(0xFF059669, activity.accent);
        tap("حالت تاریک");
        assertTrue(activity.dark);
        assertEquals(0xFF0F1115, activity.bg);
        tap("پاک‌کردن فایل‌های محلی");
        tap("پاک کن");
        assertEquals(0, activity.app.workspaceArray("files").length());
        activity.activePanel.dismiss();
        tap("منو");
        // In the compact list, the row holding a chat's options button has a top padding of 3 dp.
        assertEquals(activity.dp(3), ((View) find("گزینه‌های گفتگو گفتگوی قدیمی").getParent()).getPaddingTop());
        activity.activePanel.dismiss();
        List<String> zones = new ArrayList<>();
        Site.Action chat = site.actions.get("chat");
        // The site's chat action is wrapped to record the timezone field of each request and
        // restored in finally, so a failing send cannot leave the wrapper in place; one send must
        // yield exactly one Asia/Tokyo.
        site.actions.put("chat", request -> { zones.add(request.field("timezone")); return chat.handle(request); });
        try { send("ساعت چند است؟"); } finally { site.actions.put("chat", chat); }
        assertEquals(List.of("Asia/Tokyo"), zones);
    }

    @Test public void outputIsEditedVersionedAndSentForAFix() throws Exception {
        open("Nima Outputs");
        JSONObject chat = seed("گزارش", NOW, "گزارش بنویس", "نسخهٔ اول گزارش", "کوتاه‌ترش کن", "گزارش کوتاه فروش");
        tap("منو");
        tap("گزارش");
        openAccess("میز کار خروجی‌ها");
        EditText editor = (EditText) find("ویرایشگر خروجی");
        assertEquals("گزارش کوتاه فروش", editor.getText().toString());
        editor.setText("گزارش کوتاه فروش بهار");
        // The draft is expected to be saved once the looper has run 800 ms past the edit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Drafts and versions are keyed by conversation id and message id joined by a colon;
        // message 3 is the last assistant answer, the one the editor shows.
        String key = chat.getLong("id") + ":" + chat.getJSONArray("messages").getJSONObject(3).getLong("id");
        assertEquals("گزارش کوتاه فروش بهار", activity.app.workspace.getJSONObject("output_drafts").getString(key));
        tap("ذخیرهٔ نسخه");
        assertEquals(1, activity.app.workspace.getJSONObject("output_versions").getJSONArray(key).length());
        tap("اصلاح بخش انتخاب‌شده با هوش مصنوعی");
        assertEquals("ابتدا بخشی از متن را انتخاب کنید.", ShadowToast.getTextOfLatestToast());
        // Selects the first five characters, the word the fix then carries as workbenchSelection.
        editor.setSelection(0, 5);
        tap("اصلاح بخش انتخاب‌شده با هوش مصنوعی");
        type("دستور اصلاح این بخش", "رسمی‌تر کن");
        tap("افزودن به گفتگو");
        assertEquals("گزارش", activity.app.workbenchSelection);
        assertEquals("رسمی‌تر کن", activity.composer.getText().toString());
    }

    @Test public void conversationIsExportedAsMarkdown() throws Exception {
        open("Sina Export");
        openAccess("دریافت خروجی گفتگو");
        // With no conversation open, export is refused with a toast and nothing is started.
        assertEquals("ابتدا یک گفتگو را باز کنید.", ShadowToast.getTextOfLatestToast());
        JSONObject chat = seed("دستور چای", NOW, "چای چطور دم می‌شود؟", "آب جوش و ده دقیقه صبر.");
        tap("منو");
        tap("دستور چای");
        openAccess("دریافت خروجی گفتگو");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("RenroVel-chat-" + chat.getLong("id") + ".md", create.getStringExtra(Intent.EXTRA_TITLE));
        File out = File.createTempFile("export", ".md");
        // Returns a file URI as the document picker would; after settle the file holds the chat as
        // Markdown, with the title first and then a heading per message.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle();
        assertEquals("# دستور چای\n\n## شما\n\nچای چطور دم می‌شود؟\n\n## دستیار\n\nآب جوش و ده دقیقه صبر.\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    Site.Account open(String name) { launch(); return signIn(name); }

    /** A conversation as ChatFlow.send stores it, messages alternating user and assistant. */
    JSONObject seed(String title, long updated, String... texts) throws Exception {
        // Even indexes become user messages and odd ones assistant messages, each created at the
        // given updated time, with ids from TimesApp.nextId.
        JSONArray messages = new JSONArray();
        for (int i = 0; i < texts.length; i++)
            messages.put(new JSONObject().put("id", TimesApp.nextId()).put("role", i % 2 == 0 ? "user" : "assistant").put("text", texts[i]).put("created", updated));
        JSONObject conversation = new JSONObject().put("id", TimesApp.nextId()).put("title", title).put("messages", messages)
                .put("project_id", "").put("assistant", "").put("updated", updated).put("pinned", false);
        activity.app.array("conversations").put(conversation);
        return conversation;
    }

    /**
     * The account entry's label includes two spaces and an arrow, which must match exactly.
     */
    void openAccess(String entry) { tap("منو"); tap("حساب و تنظیمات  ⌄"); tap("دسترسی ها"); tap(entry); }

    void settings() { tap("منو"); tap("حساب و تنظیمات  ⌄"); tap("تنظیمات گفتگو"); }

    String lastAnswer() throws Exception {
        JSONArray messages = messages();
        return messages.getJSONObject(messages.length() - 1).getString("text");
    }

    void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        // Matches by content rather than reference, clicks the item and settles; a missing item
        // fails with its text.
        for (int i = 0; i < items.length; i++) if (item.contentEquals(items[i])) { dialog.clickOnItem(i); settle(); return; }
        throw new AssertionError("no item " + item);
    }
}
