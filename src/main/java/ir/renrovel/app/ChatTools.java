/*
 * Static helpers that build the controls around chat messages for a MainActivity and carry out
 * what those controls do. This covers action rows and popup menus under messages, branching,
 * retrying, editing and resending turns, recording feedback, viewing and exporting attachments,
 * searching inside a conversation, and a few settings and notification panels. Every method takes
 * the activity first and works through shared state: a.app holds the conversations, busy flag,
 * draft and reply target, and the activity holds activePanel, tab, followLatest and
 * pendingDownload. Most state-changing actions return early while a.app.busy is set, call
 * a.capture() before changing anything and a.render() afterwards. Exports go through download,
 * which opens the system save picker with request code 105; saveDownload later writes the bytes
 * held in pendingDownload to the chosen Uri.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatTools {
    /**
     * Builds a comparison key for search. It applies NFKC, maps Arabic yeh and kaf to their
     * Persian forms, strips the diacritic range U+064B–U+065F and U+0670, lowercases with
     * Locale.ROOT and trims, so spelling variants of the same word compare equal. Example: "كتاب "
     * becomes "کتاب".
     */
    static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC).replace('ي', 'ی').replace('ك', 'ک').replaceAll("[\\u064B-\\u065F\\u0670]", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Appends text to the composer draft, or does nothing while a request is busy. A non-empty
     * draft is joined with a blank line, so draft "a" plus text "b" becomes "a\n\nb". Any open
     * panel is closed, tab 0 is shown and the composer gets focus.
     */
    static void insert(MainActivity a, String text) {
        if (a.app.busy) return;
        a.capture();
        a.app.draft = a.app.draft.isEmpty() ? text : a.app.draft + "\n\n" + text;
        if (a.activePanel != null) a.activePanel.dismiss();
        a.tab = 0;
        a.render();
        a.composer.requestFocus();
    }

    static void copy(MainActivity a, String text) {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("RenroVel", text));
        a.toast("کپی شد");
    }

    /**
     * Adds the action strip and code-block controls under a message view. It returns at once for
     * user messages, so only assistant or other non-user messages get these controls.
     */
    static void messageActions(MainActivity a, LinearLayout view, JSONObject chat) {
        boolean user = chat.optString("role").equals("user");
        if (user) return;
        String text = chat.optString("text");
        HorizontalScrollView scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        // The scroller and row are forced to LTR so the icon order stays the same inside the RTL
        // screen.
        scroller.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout row = a.row();
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        scroller.addView(row);
        row.addView(a.actionIcon("copy", "کپی پاسخ", () -> copy(a, text)), a.lp(44, 48));
        for (String feedback : new String[] {"like", "dislike"}) {
            View button = a.actionIcon(feedback, feedback.equals("like") ? "پاسخ مفید بود" : "پاسخ مفید نبود", () -> feedback(a, chat, feedback));
            // The like or dislike button matching the stored feedback_value gets a soft background
            // to show the current choice.
            if (feedback.equals(chat.optString("feedback_value"))) button.setBackground(a.shape(a.soft, 12, 0));
            row.addView(button, a.lp(44, 48));
        }
        row.addView(a.actionIcon("volume", "خواندن پاسخ با صدا", () -> a.speech.toggle(chat)), a.lp(44, 48));
        row.addView(a.actionIcon("share", "اشتراک‌گذاری پاسخ", () -> a.share(text)), a.lp(44, 48));
        row.addView(a.actionIcon("more", "گزینه‌های پاسخ", () -> messageMenu(a, chat, view)), a.lp(44, 48));
        a.add(view, scroller);
        // An asset_warning, when present, is shown as muted text under the icons.
        if (chat.has("asset_warning")) a.add(view, a.text(chat.optString("asset_warning"), 12, a.muted));
        boolean admin = !user && a.app.user() != null && "admin".equals(a.app.user().optString("role"));
        if (!user) {
            // Finds fenced code blocks: group 1 is the rest of the opening fence line (the
            // language tag) and group 2 is the body, matched lazily up to the next fence so
            // adjacent blocks stay separate. Example: "```js\nx()\n```" gives language "js" and
            // body "x()\n". An unclosed fence matches nothing.
            Matcher code = Pattern.compile("```([^\\n]*)\\n([\\s\\S]*?)```").matcher(text);
            int index = 0;
            while (code.find()) {
                String body = code.group(2), language = code.group(1).trim();
                // index counts blocks from 1 and is only used in each copy button's description.
                index++;
                LinearLayout codeActions = a.row();
                codeActions.addView(a.actionIcon("copy", "کپی کد " + index, () -> copy(a, body)), a.lp(44, 44));
                codeActions.addView(a.text(language.isEmpty() ? "کد" : language, 12, a.muted));
                // A run button is added only for blocks tagged js or javascript, compared without
                // case.
                if (language.equalsIgnoreCase("js") || language.equalsIgnoreCase("javascript")) {
                    codeActions.addView(a.actionIcon("code", "اجرای این کد", () -> CodeRunner.open(a, body)), a.lp(44, 44));
                }
                a.add(view, codeActions);
            }
            // The trace button appears only for an admin account and only when the message carries
            // an admin_trace object, which is shown as selectable raw JSON.
            if (admin && chat.optJSONObject("admin_trace") != null) {
                a.add(view, a.button("جزئیات اجرای پاسخ", false, () -> {
                    LinearLayout panel = WorkspaceUi.panel(a, "جزئیات اجرای پاسخ", false);
                    TextView trace = a.text(chat.optJSONObject("admin_trace").toString(), 12, a.muted);
                    trace.setTextIsSelectable(true);
                    a.add(panel, trace);
                }));
            }
        }
    }

    /**
     * Opens a small popup menu for one message, placed just below the anchor view. Any open panel
     * is dismissed first and the new dialog becomes activePanel, so only one panel is tracked at a
     * time. The items offered depend on the message role, its failed flag, its attached files and
     * whether a request is busy.
     */
    static void messageMenu(MainActivity a, JSONObject chat, View anchor) {
        a.capture();
        a.hideKeyboard();
        if (a.activePanel != null) a.activePanel.dismiss();
        Dialog dialog = new Dialog(a.dialogContext());
        a.activePanel = dialog;
        LinearLayout menu = a.col();
        menu.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        a.pad(menu, 12, 10);
        menu.setBackground(a.shape(a.surface, 24, 0));
        long created = chat.optLong("created");
        // A missing or zero created value skips the timestamp line entirely.
        if (created > 0) {
            // Values below 10^12 are seconds, larger ones milliseconds
            Date date = new Date(created < 1_000_000_000_000L ? created * 1000 : created);
            TextView stamp = a.text(DateFormat.getDateFormat(a).format(date) + " · " + DateFormat.getTimeFormat(a).format(date), 11, a.muted);
            a.pad(stamp, 10, 8);
            a.add(menu, stamp);
        }
        boolean me = "user".equals(chat.optString("role"));
        String body = chat.optString("text");
        // User messages get copy, select, edit and share. Non-user messages get branch, retry and
        // web retry only while idle, and select text in every case.
        if (me) {
            menuItem(a, menu, dialog, "copy", "کپی پیام", () -> copy(a, body));
            menuItem(a, menu, dialog, "file", "انتخاب متن", () -> selectText(a, body));
            if (!a.app.busy) menuItem(a, menu, dialog, "edit", "ویرایش پیام", () -> edit(a, chat));
            menuItem(a, menu, dialog, "share", "اشتراک‌گذاری پیام", () -> a.share(body));
        } else {
            if (!a.app.busy) {
                menuItem(a, menu, dialog, "reply", "ادامه در گفتگوی جدید", () -> branch(a, chat));
                menuItem(a, menu, dialog, "refresh", "تلاش مجدد", () -> retryAnswer(a, chat, false));
                menuItem(a, menu, dialog, "web", "جست‌وجوی وب", () -> retryAnswer(a, chat, true));
            }
            menuItem(a, menu, dialog, "file", "انتخاب متن", () -> selectText(a, body));
        }
        // Replying with a reference only stores the message id in replyTo; the next render and
        // send use it.
        if (!a.app.busy) menuItem(a, menu, dialog, "reply", "پاسخ با مرجع", () -> { a.app.replyTo = chat.optLong("id"); a.render(); a.composer.requestFocus(); });
        // Failed user messages can be resent unchanged; null means no edited text.
        if (me && chat.optBoolean("failed") && !a.app.busy) menuItem(a, menu, dialog, "refresh", "تلاش مجدد", () -> resend(a, chat, null));
        JSONArray files = chat.optJSONArray("file_ids");
        if (files != null && files.length() > 0 && !a.app.busy) menuItem(a, menu, dialog, "pin", "استفاده از فایل/تصویر", () -> reuse(a, chat));
        // The menu is wrapped in a ScrollView so a menu taller than the height cap still scrolls.
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.addView(menu);
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Size and position are set on the window after show(); these steps are skipped if there
        // is no window.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setDimAmount(0.12f);
            // Width is 260dp, reduced to screen width minus 24dp on narrow screens.
            int width = Math.min(a.dp(260), a.getResources().getDisplayMetrics().widthPixels - a.dp(24));
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            int maxHeight = a.getResources().getDisplayMetrics().heightPixels - a.dp(72);
            // The menu is measured at the exact width with height capped at screen height minus
            // 72dp, to learn its real height before the window is sized.
            menu.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
            int height = Math.min(menu.getMeasuredHeight(), maxHeight);
            w.setLayout(width, height);
            w.setGravity(Gravity.TOP | Gravity.RIGHT);
            WindowManager.LayoutParams p = w.getAttributes();
            // With RIGHT gravity, x is the gap from the right edge of the screen.
            p.x = a.dp(14);
            // The top edge sits 6dp below the anchor's bottom, clamped to at least 32dp and at
            // most screen height minus menu height minus 40dp. Example at 1px per dp: screen 2000,
            // menu 600, anchor bottom 1500 gives 1506, limited to 1360; anchor bottom 10 gives 16,
            // raised to 32.
            p.y = Math.max(a.dp(32), Math.min(loc[1] + anchor.getHeight() + a.dp(6), a.getResources().getDisplayMetrics().heightPixels - height - a.dp(40)));
            w.setAttributes(p);
        }
    }

    /**
     * Adds one tappable row with an icon and a label that fills the remaining width. The label is
     * also the content description. A tap dismisses the dialog before running the action.
     */
    static void menuItem(MainActivity a, LinearLayout menu, Dialog dialog, String icon, String text, Runnable action) {
        LinearLayout row = a.row();
        a.pad(row, 10, 4);
        row.setMinimumHeight(a.dp(48));
        row.addView(new Glyph(a, icon, a.ink), a.lp(18, 18));
        TextView label = a.text(text, 14, a.ink);
        a.pad(label, 12, 5);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setContentDescription(text);
        row.setFocusable(true);
        UiPolish.buttonRole(row);
        row.setOnClickListener(v -> { dialog.dismiss(); action.run(); });
        a.add(menu, row);
    }

    /**
     * Shows the text in a selectable TextView inside a panel, with a button that copies the whole
     * text.
     */
    static void selectText(MainActivity a, String body) {
        LinearLayout panel = WorkspaceUi.panel(a, "انتخاب متن", false);
        TextView text = a.text(body, 15, a.ink);
        text.setTextIsSelectable(true);
        a.add(panel, text);
        a.gap(panel, 12);
        a.add(panel, a.button("کپی تمام متن", false, () -> copy(a, body)));
    }

    /**
     * Starts a new conversation holding copies of the current conversation's messages up to and
     * including the target. Example: messages with ids 1, 2, 3 and target 2 give a branch holding
     * 1 and 2. If the target isn't in the current conversation, nothing is created.
     */
    static void branch(MainActivity a, JSONObject target) {
        if (a.app.busy) return;
        try {
            JSONObject source = a.app.findConversation(a.app.conversation);
            if (source == null) return;
            // The conversation and each message are deep-copied through a JSON string round trip,
            // so editing the branch leaves the source untouched.
            JSONObject branch = new JSONObject(source.toString());
            JSONArray all = source.optJSONArray("messages");
            JSONArray kept = new JSONArray();
            boolean found = false;
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject m = new JSONObject(all.getJSONObject(i).toString());
                // origin_id keeps the source message's id. feedback() sends origin_id, falling
                // back to id, so feedback on a branched copy still names the message it came from.
                m.put("origin_id", m.optLong("id"));
                kept.put(m);
                if (m.optLong("id") == target.optLong("id")) { found = true; break; }
            }
            if (!found) return;
            // The branch gets a fresh id, a link to its source conversation, the kept messages and
            // the source title with a suffix.
            branch.put("id", TimesApp.nextId()).put("branched_from", source.optLong("id")).put("messages", kept).put("title", source.optString("title") + " · ادامه");
            // Paused-request state and output drafts and versions are dropped, so the branch does
            // not inherit unfinished state from the source.
            branch.remove("paused_request");
            branch.remove("output_drafts");
            branch.remove("output_versions");
            JSONArray conversations = a.app.array("conversations");
            conversations.put(branch);
            // The updated array is written back into the app state before switching to the new
            // conversation.
            a.app.state.put("conversations", conversations);
            a.capture();
            a.speech.stop();
            a.app.switchConversation(branch.optLong("id"));
            a.followLatest = true;
            a.render();
        } catch (Exception e) {
            a.toast(a.app.message(e));
        }
    }

    /**
     * Regenerates an answer by resending the last user message that comes before the target.
     * Example: for [u1, a1, u2, a2] and target a2, the prompt is u2. A web retry first needs web
     * access and sets manual_tools.web on a copy of the prompt, leaving the stored message
     * unchanged. If no such prompt exists, a toast is shown instead.
     */
    static void retryAnswer(MainActivity a, JSONObject target, boolean forceWeb) {
        if (a.app.busy) return;
        if (forceWeb && !AccessUi.require(a, "web")) return;
        try {
            JSONObject conversation = a.app.findConversation(a.app.conversation);
            JSONArray all = conversation == null ? null : conversation.optJSONArray("messages");
            JSONObject prompt = null;
            boolean found = false;
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject message = all.getJSONObject(i);
                if (message.optLong("id") == target.optLong("id")) { found = true; break; }
                if ("user".equals(message.optString("role"))) prompt = message;
            }
            if (found && prompt != null) {
                JSONObject copy = new JSONObject(prompt.toString());
                if (forceWeb) {
                    JSONObject tools = copy.optJSONObject("manual_tools");
                    if (tools == null) tools = new JSONObject();
                    tools.put("web", true);
                    copy.put("manual_tools", tools);
                }
                resend(a, copy, null);
            } else a.toast("پیام اصلی این پاسخ پیدا نشد.");
        } catch (Exception e) { a.toast(a.app.message(e)); }
    }

    /**
     * Records a like or dislike on a message. Choosing the value already stored only thanks the
     * user. The account id, account epoch and conversation id are read before the background task
     * starts.
     */
    static void feedback(MainActivity a, JSONObject message, String feedback) {
        if (a.app.busy) return;
        if (feedback.equals(message.optString("feedback_value"))) { a.toast("ممنون از نظر شما."); return; }
        long accountId = a.app.user() == null ? 0L : a.app.user().optLong("id");
        long epoch = a.app.accountEpoch;
        long conversationId = a.app.conversation;
        a.app.execute("در حال ثبت بازخورد…", () -> {
            boolean synced = false;
            // Java's && binds tighter than ||, so this is true when the message has a request_id
            // and a clarification208 object, or whenever clarification_only208 is set.
            boolean clarificationOnly = !message.optString("request_id").isEmpty()
                && message.optJSONObject("clarification208") != null || message.optBoolean("clarification_only208");
            // The server is called only when there is a request_id and the message is not
            // clarification-only. Any failure is swallowed and leaves synced false, so the
            // feedback is still stored locally.
            if (!message.optString("request_id").isEmpty() && !clarificationOnly)
                try { synced = a.app.post(a.j("action", "chat_feedback", "request_id", message.optString("request_id"), "message_id", String.valueOf(message.optLong("origin_id", message.optLong("id"))), "conversation_id", String.valueOf(conversationId), "value", feedback)).optBoolean("ok"); } catch (Exception ignored) { }
            JSONObject result = new JSONObject().put("ok", true).put("synced", synced);
            // If the account changed while the request ran, an IOException stops the task before
            // any local state is written.
            if (a.app.accountEpoch != epoch || a.app.user() == null || a.app.user().optLong("id") != accountId) throw new IOException("حساب تغییر کرده است؛ دوباره وارد شوید.");
            JSONArray conversations = a.app.array("conversations");
            // Every stored message that FeedbackPolicy.same matches gets the value, plus the
            // passed object itself. This keeps copies of the same message across conversations in
            // step.
            for (int i = 0; i < conversations.length(); i++) {
                JSONArray local = conversations.getJSONObject(i).optJSONArray("messages");
                for (int j = 0; local != null && j < local.length(); j++) {
                    JSONObject candidate = local.getJSONObject(j);
                    if (FeedbackPolicy.same(message, candidate)) {
                        candidate.put("feedback_value", feedback).put("feedback_synced112", synced);
                    }
                }
            }
            message.put("feedback_value", feedback).put("feedback_synced112", synced);
            a.app.save();
            return result;
        }, result -> { a.capture(); a.render(); a.toast(result.optBoolean("synced") ? "ممنون از نظر شما." : "نظر شما روی همین دستگاه ذخیره شد."); });
    }

    /**
     * Opens a dialog pre-filled with the message text. Sending the edit goes through resend with
     * the trimmed new text.
     */
    static void edit(MainActivity a, JSONObject target) {
        if (a.app.busy) return;
        LinearLayout form = a.col();
        a.pad(form, 18, 12);
        a.add(form, a.text("ادامهٔ ویرایش‌شده جدا ذخیره می‌شود؛ گفتگوی قبلی حفظ می‌شود.", 13, a.muted));
        EditText input = a.field("متن پیام", false);
        input.setSingleLine(false);
        input.setMinLines(4);
        input.setMaxLines(8);
        input.setText(target.optString("text"));
        a.add(form, input);
        AlertDialog dialog = new AlertDialog.Builder(a.dialogContext()).setTitle("ویرایش پیام").setView(form).setPositiveButton("ارسال", null).setNegativeButton("لغو", null).create();
        // The positive button's listener is replaced once the dialog is shown. AlertDialog buttons
        // otherwise close the dialog on click, and this lets empty input stay open with an error.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (input.getText().toString().trim().isEmpty()) { input.setError("متن را وارد کنید."); return; }
            dialog.dismiss();
            resend(a, target, input.getText().toString().trim());
        }));
        dialog.show();
    }

    /**
     * Stops any speech playback, then hands the current conversation, the target message and the
     * optional edited text to app.resend. It sets followLatest and re-renders; any exception
     * becomes a toast.
     */
    static void resend(MainActivity a, JSONObject target, String edited) {
        try {
            a.speech.stop();
            JSONObject conversation = a.app.findConversation(a.app.conversation);
            a.app.resend(conversation, target, edited);
            a.followLatest = true;
            a.render();
        } catch (Exception e) { a.toast(a.app.message(e)); }
    }

    /**
     * Lets the user pick one of a message's attached files to attach again. The names array keeps
     * the same order as ids, so the picked index selects the matching id. Deleted files still
     * appear under a placeholder name.
     */
    static void reuse(MainActivity a, JSONObject chat) {
        if (a.app.busy) return;
        JSONArray ids = chat.optJSONArray("file_ids");
        if (ids == null) return;
        String[] names = new String[ids.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject stored = a.app.file(ids.optString(i));
            names[i] = stored == null ? "فایل حذف‌شده" : stored.optString("name");
        }
        new AlertDialog.Builder(a.dialogContext()).setTitle("انتخاب فایل مرجع").setItems(names, (d, index) -> a.app.execute("در حال آماده‌کردن مرجع…", () -> {
            // The file is loaded and added as an attachment on the background task. The message is
            // then set as the reply target.
            TimesApp.Attachment attachment = a.app.loadFile(ids.optString(index));
            ArrayList<TimesApp.Attachment> prepared = new ArrayList<>();
            prepared.add(attachment);
            a.app.addFiles(prepared);
            return new JSONObject();
        }, result -> { a.app.replyTo = chat.optLong("id"); a.render(); })).show();
    }

    /**
     * Lists a message's attached files under its view. Ids with no stored file get a notice line
     * instead of a row.
     */
    static void assets(MainActivity a, LinearLayout view, JSONObject chat) {
        JSONArray ids = chat.optJSONArray("file_ids");
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject file = a.app.file(ids.optString(i));
            if (file == null) { a.add(view, a.text("پیوست محلی حذف شده است.", 12, a.muted)); continue; }
            LinearLayout row = a.row();
            TextView name = a.text("↗ " + file.optString("name"), 12, a.accent);
            name.setMaxLines(2);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            View pin = a.actionIcon("pin", file.optBoolean("pinned") ? "برداشتن سنجاق فایل" : "سنجاق فایل", () -> {
                // Pinning flips the stored flag and saves it locally, and does nothing while busy.
                // Errors are ignored.
                if (a.app.busy) return; try { file.put("pinned", !file.optBoolean("pinned")); a.app.saveLocal(); a.capture(); a.render(); } catch (Exception ignored) { }
            });
            if (file.optBoolean("pinned")) pin.setBackground(a.shape(a.soft, 12, 0));
            // Pin and download icons are shown only for non-user messages; the name link is there
            // for every message.
            if (!"user".equals(chat.optString("role"))) {
                row.addView(pin, a.lp(44, 44));
                row.addView(a.actionIcon("download", "دریافت " + file.optString("name"), () -> downloadStored(a, file)), a.lp(44, 44));
            }
            name.setOnClickListener(v -> {
                // Images are loaded in the background into pendingDownload and opened in the
                // viewer. Other types go to the download path.
                if (file.optString("mime").startsWith("image/")) a.app.execute("در حال بازکردن تصویر…", () -> { a.pendingDownload = a.app.loadFile(file.optString("id")).bytes; return new JSONObject(); }, o -> image(a, a.pendingDownload, file.optString("name")));
                else downloadStored(a, file);
            });
            a.add(view, row);
        }
    }

    /**
     * Decodes image bytes in two passes: the first reads only the dimensions, and the second
     * decodes with the chosen sample size. Example: 5000x3000 steps size from 1 to 2 to 4, since
     * 5000/4 = 1250 fits, giving about 1250x750. Bytes that don't decode produce null, which
     * image() reports with a toast.
     */
    static Bitmap bitmap(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Downsample by powers of two until the longest side fits in 2048 px
        int size = 1, largest = Math.max(bounds.outWidth, bounds.outHeight);
        while (largest / size > 2048) size *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = size;
        return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    }

    /**
     * Shows a decoded image in a panel with zoom and download controls. scale is a one-element
     * array so the lambdas can change it.
     */
    static void image(MainActivity a, byte[] data, String name) {
        Bitmap image = bitmap(data);
        if (image == null) { a.toast("تصویر خوانده نشد."); return; }
        LinearLayout content = WorkspaceUi.panel(a, "نمایش تصویر", false);
        LinearLayout actions = a.row();
        ImageView view = new ImageView(a);
        view.setImageBitmap(image);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        float[] scale = {1f};
        HorizontalScrollView scroller = new HorizontalScrollView(a);
        LinearLayout zoomWrap = a.col();
        zoomWrap.addView(view, new LinearLayout.LayoutParams(a.dp(280), ViewGroup.LayoutParams.WRAP_CONTENT));
        scroller.addView(zoomWrap);
        Runnable rescale = () -> {
            // The displayed width is 280dp times the scale, and the horizontal scroller lets wider
            // images pan.
            view.getLayoutParams().width = a.dp(scale[0] * 280f);
            view.requestLayout();
        };
        // Each zoom step adds 0.5 up to 4x. Example: three taps take the scale from 1 to 2.5, a
        // width of 700dp; the reset button returns it to 1.
        actions.addView(a.actionIcon("plus", "بزرگ‌نمایی", () -> { scale[0] = Math.min(4f, scale[0] + .5f); rescale.run(); }), a.lp(44, 44));
        actions.addView(a.button("اندازه عادی", false, () -> { scale[0] = 1f; rescale.run(); }));
        a.add(content, actions);
        a.add(content, a.button("دریافت عکس", true, () -> download(a, data, name, "image/*")));
        a.gap(content, 12);
        a.add(content, scroller);
    }

    /**
     * Opens the conversation that sent this file. Conversations are scanned from the end of the
     * array, so the last matching one wins. It switches to the first message whose file_ids
     * contain the file id, closes the panel and shows the chat tab; with no match it shows a
     * toast.
     */
    static void openFileConversation(MainActivity a, JSONObject file) {
        if (a.app.busy) return;
        JSONArray items = a.app.array("conversations");
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject conversation = items.optJSONObject(i);
            JSONArray messages = conversation.optJSONArray("messages");
            if (messages == null) continue;
            for (int j = 0; j < messages.length(); j++) {
                JSONArray ids = messages.optJSONObject(j).optJSONArray("file_ids");
                if (ids == null) continue;
                for (int k = 0; k < ids.length(); k++) if (file.optString("id").equals(ids.optString(k))) {
                    a.capture();
                    a.app.switchConversation(conversation.optLong("id"));
                    a.activePanel.dismiss();
                    a.tab = 0;
                    a.render();
                    return;
                }
            }
        }
        a.toast("این فایل هنوز در گفتگویی ارسال نشده است.");
    }

    /**
     * Loads a stored file's bytes in the background, then passes them to download. If no mime type
     * is stored, application/octet-stream is used.
     */
    static void downloadStored(MainActivity a, JSONObject file) {
        if (a.app.busy) return;
        a.app.execute("در حال دریافت فایل محلی…", () -> {
            a.pendingDownload = a.app.loadFile(file.optString("id")).bytes;
            return new JSONObject();
        }, o -> download(a, a.pendingDownload, file.optString("name"), file.optString("mime", "application/octet-stream")));
    }

    /**
     * Needs exports access. The bytes and name are kept on the activity because the chosen
     * destination comes back later through the request 105 result, not from this call.
     */
    static void download(MainActivity a, byte[] data, String name, String mime) {
        if (!AccessUi.require(a, "exports")) return;
        a.pendingDownload = data;
        a.pendingDownloadName = name;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name);
        try { a.startActivityForResult(request, 105); } catch (ActivityNotFoundException e) { a.toast("انتخابگر محل ذخیره روی گوشی موجود نیست."); }
    }

    /**
     * Writes the pending bytes to the chosen destination. With nothing pending it asks the user to
     * choose the file again.
     */
    static void saveDownload(MainActivity a, Uri destination) {
        byte[] data = a.pendingDownload;
        if (data == null) { a.toast("فایل را دوباره انتخاب کنید."); return; }
        // While another task is busy, this call retries itself every 200ms on the main handler
        // until the app is idle.
        if (a.app.busy) { a.app.main.postDelayed(() -> saveDownload(a, destination), 200); return; }
        a.app.execute("در حال ذخیرهٔ فایل…", () -> {
            // try-with-resources closes the stream even when the write fails. A null stream from
            // the resolver is turned into an IOException.
            try (OutputStream stream = a.getContentResolver().openOutputStream(destination)) {
                if (stream == null) throw new IOException("فایل خروجی باز نشد.");
                stream.write(data);
            }
            // pendingDownload is cleared only after a successful write, so a failed save can be
            // retried with the same bytes.
            a.pendingDownload = null;
            return new JSONObject();
        }, o -> a.toast("فایل ذخیره شد."));
    }

    /**
     * Opens a search dialog for the current conversation's messages. Matches are recomputed on
     * every edit and shown one at a time with a counter.
     */
    static void search(MainActivity a) {
        JSONObject conversation = a.app.findConversation(a.app.conversation);
        if (conversation == null) { a.toast("ابتدا یک گفتگو را باز کنید."); return; }
        LinearLayout form = a.col();
        a.pad(form, 16, 12);
        EditText query = a.field("جستجو در متن گفتگو…", false);
        a.add(form, query);
        TextView count = a.text("", 12, a.muted);
        a.add(form, count);
        ArrayList<JSONObject> hits = new ArrayList<>();
        int[] position = {0};
        TextView snippet = a.text("", 14, a.ink);
        snippet.setMaxLines(8);
        a.add(form, snippet);
        Runnable show = () -> {
            count.setText(hits.isEmpty() ? "پیدا نشد" : (position[0] + 1) + " از " + hits.size());
            snippet.setText(hits.isEmpty() ? "" : hits.get(position[0]).optString("text"));
        };
        query.addTextChangedListener(a.watcher(() -> {
            // Each change resets the results and the position. Both the query and each message
            // text go through normalize, so the match ignores diacritics, letter variants and
            // case. An empty query gives no hits.
            hits.clear();
            position[0] = 0;
            String needle = normalize(query.getText().toString());
            JSONArray messages = conversation.optJSONArray("messages");
            if (messages != null && !needle.isEmpty()) for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.optJSONObject(i);
                if (item != null && normalize(item.optString("text")).contains(needle)) hits.add(item);
            }
            show.run();
        }));
        LinearLayout controls = a.row();
        // Previous and next wrap around. Example: with 3 hits at position 0, previous gives
        // (0+3-1)%3 = 2 and shows 3 of 3.
        controls.addView(a.button("قبلی", false, () -> { if (!hits.isEmpty()) { position[0] = (position[0] + hits.size() - 1) % hits.size(); show.run(); } }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(a.button("بعدی", false, () -> { if (!hits.isEmpty()) { position[0] = (position[0] + 1) % hits.size(); show.run(); } }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        a.add(form, controls);
        AlertDialog dialog = new AlertDialog.Builder(a.dialogContext()).setTitle("جستجو داخل گفتگو").setView(form).setPositiveButton("رفتن به پیام", null).setNegativeButton("بستن", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (hits.isEmpty()) return;
            // The message view is looked up by id. Turning followLatest off and scrolling inside
            // post() lets the scroll run after the dialog closes, and the target gets a highlight
            // background.
            View target = a.messageViews.get(hits.get(position[0]).optLong("id"));
            dialog.dismiss();
            a.hideKeyboard();
            a.followLatest = false;
            if (target != null && a.chatScroll != null) a.chatScroll.post(() -> { a.chatScroll.smoothScrollTo(0, target.getTop()); target.setBackground(a.shape(a.soft, 16, a.accent)); });
        }));
        dialog.show();
    }

    /**
     * Moves a conversation to a project. Item 0 means no project and stores an empty project_id;
     * item i maps to projects[i-1]. Errors are ignored.
     */
    static void assignProject(MainActivity a, JSONObject conversation) {
        JSONArray projects = a.app.workspaceArray("projects");
        String[] names = new String[projects.length() + 1];
        names[0] = "گفتگوهای عمومی";
        for (int i = 0; i < projects.length(); i++) names[i + 1] = projects.optJSONObject(i).optString("title");
        new AlertDialog.Builder(a.dialogContext()).setTitle("انتقال گفتگو به پروژه").setItems(names, (dialog, index) -> {
            try { conversation.put("project_id", index == 0 ? "" : projects.getJSONObject(index - 1).getString("id")); a.app.saveLocal(); a.render(); } catch (Exception ignored) { }
        }).show();
    }

    /**
     * Adds a Switch tied to a boolean preference. Fallback is used until the key is first written,
     * and each toggle is saved at once with apply().
     */
    static void switchSetting(MainActivity a, LinearLayout view, String title, String key, boolean fallback) {
        Switch toggle = new Switch(a);
        toggle.setText(title);
        toggle.setTextColor(a.ink);
        toggle.setTypeface(a.font);
        toggle.setChecked(a.prefs.getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((button, checked) -> a.prefs.edit().putBoolean(key, checked).apply());
        a.add(view, toggle);
    }

    /**
     * Fills the settings panel with toggles, the time zone field, the accent colour picker, local
     * file usage and a clear action.
     */
    static void settings(MainActivity a, LinearLayout content) {
        switchSetting(a, content, "چرخش لوگو هنگام انتظار", "animate_logo", true);
        switchSetting(a, content, "فهرست گفتگوها جمع‌وجورتر باشد", "compact_history", false);
        a.gap(content, 12);
        EditText zone = a.field("منطقهٔ زمانی؛ خودکار / Asia/Tehran", false);
        zone.setText(a.prefs.getString("timezone", ""));
        a.add(content, zone);
        a.add(content, a.button("ذخیرهٔ منطقهٔ زمانی", false, () -> {
            String value = zone.getText().toString().trim();
            // A blank time zone is accepted. Any other value must exactly match one of TimeZone's
            // IDs; the list check is case-sensitive.
            if (!value.isEmpty() && !Arrays.asList(TimeZone.getAvailableIDs()).contains(value)) { zone.setError("منطقهٔ زمانی معتبر وارد کنید."); return; }
            a.prefs.edit().putString("timezone", value).apply();
            a.toast("ذخیره شد.");
        }));
        a.gap(content, 12);
        a.add(content, a.button("رنگ محیط گفتگو", false, () -> new AlertDialog.Builder(a.dialogContext()).setTitle("انتخاب رنگ")
            .setItems(new String[] {"سرمه‌ای", "آبی", "آبی روشن", "سبز روشن", "آبی تیره", "سبز زمردی"}, (d, i) -> {
                // colors[i] pairs with the i-th name in the list above, so both arrays must keep
                // the same six entries in the same order.
                int[] colors = {0xFF1E3A5F, 0xFF2563EB, 0xFF0284C7, 0xFF0D9488, 0xFF1E40AF, 0xFF059669};
                a.prefs.edit().putInt("accent", colors[i]).apply();
                a.capture();
                a.render();
                // After the accent changes, the screen re-renders and the settings panel is
                // rebuilt.
                WorkspaceUi.settings(a);
            }).show()));
        a.gap(content, 14);
        JSONArray files = a.app.workspaceArray("files");
        long bytes = 0;
        for (int i = 0; i < files.length(); i++) bytes += files.optJSONObject(i).optLong("bytes");
        // Sizes add up from each file's stored bytes and are shown in MiB. Example: 3145728 bytes
        // shows "3.0 MB".
        a.add(content, a.text("فایل‌های محلی: " + files.length() + " فایل · " + String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0), 12, a.muted));
        a.add(content, a.button("پاک‌کردن فایل‌های محلی", false, () -> new AlertDialog.Builder(a.dialogContext())
            .setTitle("فایل‌های محلی پاک شوند؟")
            .setMessage("متن گفتگوها باقی می‌ماند؛ پیوست‌ها و تصاویر قابل استفادهٔ مجدد نخواهند بود.")
            .setPositiveButton("پاک کن", (d, i) -> a.app.execute("در حال پاک‌کردن فایل‌ها…", () -> {
                // The clear action deletes each file's vault entry under a key built from the
                // current user id and the file id, plus the per-message image entries in every
                // conversation. It then empties the files list and pending attachments and saves.
                for (int j = 0; j < files.length(); j++) a.app.vault.remove("private_file_" + a.app.user().optLong("id") + "_" + files.getJSONObject(j).optString("id"));
                a.app.workspace.put("files", new JSONArray());
                JSONArray conversations = a.app.array("conversations");
                for (int j = 0; j < conversations.length(); j++) {
                    JSONArray messages = conversations.getJSONObject(j).optJSONArray("messages");
                    if (messages != null) for (int k = 0; k < messages.length(); k++) a.app.vault.remove("private_image_" + messages.getJSONObject(k).optLong("id"));
                }
                a.app.attachments.clear();
                a.app.save();
                return new JSONObject();
            }, o -> WorkspaceUi.settings(a)))
            .setNegativeButton("لغو", null).show()));
    }

    /**
     * Adds four starter buttons. Each one inserts its prompt text into the draft through insert.
     */
    static void assistantStarters(MainActivity a, LinearLayout view) {
        for (String[] starter : new String[][] {
            {"دستیار نوشتن", "برای نوشتن متن کمکم کن. ابتدا موضوع، مخاطب و قالب را بپرس."},
            {"دستیار برنامه‌نویسی", "برای بررسی کد کمکم کن. ابتدا زبان، خطا و نتیجهٔ مورد انتظار را بپرس."},
            {"دستیار تحقیق", "برای پژوهش کمکم کن. ابتدا موضوع و محدودهٔ تحقیق را بپرس."},
            {"دستیار تصویر", "برای ساخت تصویر کمکم کن. ابتدا موضوع، سبک و نسبت تصویر را بپرس."}}) {
            a.gap(view, 8);
            a.add(view, a.button(starter[0], false, () -> insert(a, starter[1])));
        }
        a.gap(view, 18);
    }

    /**
     * Lists answered support tickets and paid orders not yet activated, newest first. count
     * decides whether the empty notice is shown, and the last button closes the panel and opens
     * tab 3.
     */
    static void notifications(MainActivity a) {
        LinearLayout panel = WorkspaceUi.panel(a, "اعلان‌ها", false);
        JSONArray tickets = a.app.array("tickets"), orders = a.app.array("orders");
        int count = 0;
        for (int i = tickets.length() - 1; i >= 0; i--) {
            JSONObject ticket = tickets.optJSONObject(i);
            if (ticket != null && "answered".equals(ticket.optString("status"))) {
                count++;
                a.add(panel, a.button("پاسخ پشتیبانی: " + ticket.optString("subject"), false, () -> a.ticket(ticket)));
            }
        }
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null && "paid".equals(order.optString("status")) && order.optLong("activated") == 0) {
                count++;
                a.add(panel, a.text("بستهٔ شمارهٔ " + order.optLong("id") + " آمادهٔ فعال‌سازی است.", 14, a.ink));
            }
        }
        if (count == 0) a.add(panel, a.text("اعلان تازه‌ای ندارید.", 14, a.muted));
        a.add(panel, a.button("حساب و سفارش‌ها", true, () -> { a.activePanel.dismiss(); a.tab = 3; a.render(); }));
    }

}
