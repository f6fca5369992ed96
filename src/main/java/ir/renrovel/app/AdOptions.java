/*
 * Provides the overflow menu for an advertisement card in the chat and the four actions behind it.
 * popup builds a scrollable PopupWindow of four rows placed above an anchor view, and each row
 * closes the panel and calls hide, about, ask or report by its index. hide writes and hidden reads
 * the same private preferences file, with keys scoped to the signed-in user id and the message id,
 * so a hidden ad stays hidden only for that user. ask and report do nothing while app.busy is set,
 * and report also needs a signed-in user. limited and host clean ad fields before they are shown
 * or sent.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class AdOptions {
    /**
     * Preferences file shared by hide and hidden; both must build keys through key() to stay in
     * step.
     */
    private static final String PREFS = "native_ad_feedback_v121";

    /**
     * For owner 42 and message 7 the key is "hide_42_7", so one user's hidden ads do not hide them
     * for another account on the device.
     */
    private static String key(long owner, long messageId) {
        return "hide_" + owner + "_" + messageId;
    }

    static boolean hidden(TimesApp app, long messageId) {
        JSONObject user = app.user();
        // A missing user or id gives 0, which fails the owner > 0 check, so nothing counts as
        // hidden for a guest.
        long owner = user == null ? 0 : user.optLong("id");
        return owner > 0 && messageId > 0 && app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key(owner, messageId), false);
    }

    static void hide(MainActivity activity, long messageId, View view) {
        JSONObject user = activity.app.user();
        long owner = user == null ? 0 : user.optLong("id");
        // Same guard as hidden: without positive ids nothing is stored and the card stays visible,
        // so the stored flag and the view never disagree.
        if (owner <= 0 || messageId <= 0) return;
        // apply() writes in the background, and the card is hidden right away without waiting for
        // the write.
        activity.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key(owner, messageId), true).apply();
        view.setVisibility(View.GONE);
        activity.toast("این تبلیغ از گفت\u200cوگوی شما مخفی شد.");
    }

    static String limited(String value, int limit) {
        if (value == null) return "";
        // Runs of control characters, including newlines and tabs, become one space, then
        // whitespace runs collapse and the ends are trimmed, so ad text always fits on one line.
        String sanitized = value.replaceAll("[\\p{Cntrl}]+", " ").replaceAll("\\s+", " ").trim();
        // The limit is applied after cleaning; with limit 5, "hello world" becomes "hello…", so
        // the result can be one character longer than the limit.
        return sanitized.length() > limit ? sanitized.substring(0, limit) + "…" : sanitized;
    }

    static String host(JSONObject ad) {
        // An empty string back from QuotaPolicy.https means there is no usable target, and the
        // host is reported as empty.
        String url = QuotaPolicy.https(ad.optString("target_url"));
        if (url.isEmpty()) return "";
        // Parse failures are swallowed and give an empty host rather than an exception.
        try { return Uri.parse(url).getHost(); } catch (Exception ignored) { return ""; }
    }

    /**
     * Brand, domain and title lines are added only when non-empty, between two fixed disclaimer
     * paragraphs.
     */
    static void about(MainActivity activity, JSONObject ad) {
        String brand = limited(ad.optString("brand"), 120);
        String domain = host(ad);
        StringBuilder info = new StringBuilder(
                "این مورد یک تبلیغ است و مستقل از پاسخ\u200cهای RenroVel نمایش داده می\u200cشود.\n\n");
        if (!brand.isEmpty()) info.append("نام تبلیغ\u200cدهنده: ").append(brand).append("\n");
        if (!domain.isEmpty()) info.append("دامنه\u0654 مقصد: ").append(domain).append("\n");
        String title = limited(ad.optString("title"), 180);
        if (!title.isEmpty()) info.append("عنوان: ").append(title).append("\n");
        info.append("\nنمایش این تبلیغ به معنی تأیید ادعاهای آن نیست. محتوای تبلیغ بخشی از "
                + "پیام شما یا پاسخ مدل نیست.");
        new AlertDialog.Builder(activity.dialogContext())
                .setTitle("About this ad").setMessage(info.toString())
                .setPositiveButton("متوجه شدم", null).show();
    }

    /**
     * Nothing is sent from here: the method only fills the draft and moves the user to the
     * composer to confirm.
     */
    static void ask(MainActivity activity, JSONObject ad) {
        if (activity.app.busy) {
            activity.toast("بعد از پایان پاسخ می\u200cتوانید درباره تبلیغ بپرسید.");
            return;
        }
        // capture() runs before the draft is overwritten and render() rebuilds the screen.
        activity.capture();
        String title = limited(ad.optString("title"), 150);
        String body = limited(ad.optString("body"), 380);
        String adText = "متن یک تبلیغ (منبع مستقل و تأییدنشده):\n"
                + "نام: " + limited(ad.optString("brand"), 80) + "\n"
                + "عنوان: " + title + "\nتوضیح: " + body;
        activity.app.draft = "درباره این تبلیغ توضیح بده و ادعاهایش را با نگاه انتقادی بررسی کن:\n"
                + adText;
        // Tab 0 is set before render() so the rebuilt screen shows the composer with the new
        // draft; composer can still be null afterwards, hence the check.
        activity.tab = 0;
        activity.render();
        if (activity.composer != null) {
            // The cursor goes to the end of the prefilled text so the user can extend the
            // question.
            activity.composer.setSelection(activity.composer.length());
            activity.composer.requestFocus();
        }
        activity.toast("پرسش در کادر پیام آماده است؛ برای ارسال آن را تأیید کنید.");
    }

    static void report(MainActivity activity, JSONObject ad, long messageId) {
        // Login is checked before busy, so a signed-out user is sent to sign in even during a
        // reply.
        if (activity.app.user() == null) {
            activity.auth("login");
            return;
        }
        if (activity.app.busy) {
            activity.toast("پس از پایان پاسخ، گزارش را ارسال کنید.");
            return;
        }
        final String[] reasons = {"محتوای گمراه\u200cکننده", "محتوای نامناسب", "کلاهبرداری یا خطر امنیتی",
                "تکراری یا مزاحم", "سایر موارد"};
        // Single-element array so the radio listener lambda can update the chosen index.
        final int[] reason = {0};
        EditText detail = activity.field("توضیح تکمیلی (اختیاری)", false);
        detail.setSingleLine(false); detail.setMinLines(2);
        LinearLayout content = activity.col(); activity.pad(content, 16, 8);
        activity.add(content, activity.text("دلیل گزارش:", 14, activity.ink)); activity.gap(content, 7);
        RadioGroup choices = new RadioGroup(activity);
        for (int i = 0; i < reasons.length; i++) {
            // Ids 9000 + i tie each button to its index in reasons.
            RadioButton option = new RadioButton(activity); option.setId(9000 + i);
            option.setText(reasons[i]); option.setTextColor(activity.ink); option.setTypeface(activity.font);
            choices.addView(option);
        }
        // Pre-checks the first reason, matching the initial reason[0] of 0.
        choices.check(9000);
        // Clamps id - 9000 into 0..4; if the group reports -1, -9001 is clamped up to 0.
        choices.setOnCheckedChangeListener((ignored, id) -> reason[0] = Math.max(
                0, Math.min(reasons.length - 1, id - 9000)));
        activity.add(content, choices); activity.gap(content, 9); activity.add(content, detail);
        new AlertDialog.Builder(activity.dialogContext()).setTitle("Report ad").setView(content)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("ارسال به پشتیبانی", (dialog, id) -> {
                    // The detail text is read when the button is pressed, cut to 500 characters,
                    // and the toast runs only through mutate's completion callback.
                    activity.mutate("در حال ارسال گزارش…", activity.j("action", "ticket", "subject",
                            "گزارش تبلیغ در اندروید #" + messageId, "message",
                            "گزارش تبلیغ\nدلیل: " + reasons[reason[0]]
                                    + "\nشناسه پیام: " + messageId + "\n"
                                    + "شناسه تبلیغ: " + ad.optLong("id") + "\n"
                                    + "برند: " + limited(ad.optString("brand"), 100) + "\n"
                                    + "عنوان: " + limited(ad.optString("title"), 150) + "\n"
                                    + "دامنه: " + host(ad) + "\n"
                                    + "توضیح کاربر: " + limited(detail.getText().toString(), 500),
                            "category", "other"), () -> activity.toast("گزارش به پشتیبانی ارسال شد."));
                }).show();
    }

    static void popup(MainActivity activity, View anchor, View card, JSONObject ad, long messageId) {
        // A detached anchor has no window position to measure or attach to, so the menu is not
        // shown.
        if (!anchor.isAttachedToWindow()) return;
        LinearLayout menu = activity.col();
        menu.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        menu.setPadding(0, activity.dp(8), 0, activity.dp(8));
        menu.setBackground(activity.shape(activity.surface, 24, 0));
        menu.setClipToOutline(true);
        ScrollView viewport = new ScrollView(activity);
        viewport.setFillViewport(false);
        viewport.setVerticalScrollBarEnabled(false);
        viewport.addView(menu);
        // A focusable popup with outside touches enabled and a background closes on outside taps
        // and back.
        PopupWindow panel = new PopupWindow(viewport, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        panel.setBackgroundDrawable(activity.shape(activity.surface, 24, 0));
        panel.setElevation(activity.dp(12));
        panel.setOutsideTouchable(true); panel.setClippingEnabled(true);
        // Keeps the keyboard from opening or resizing things while the menu is up.
        panel.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        String[] labels = new String[]{"Hide ad", "About this ad", "Ask Times", "Report ad"};
        String[] icons = new String[]{"ad-eye-off", "ad-info", "ad-ask", "ad-flag"};
        for (int item = 0; item < labels.length; item++) {
            // Copies the loop index into a final variable for the click lambda.
            final int active = item;
            LinearLayout row = activity.row();
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            row.setGravity(Gravity.CENTER_VERTICAL); activity.pad(row, 18, 0);
            row.addView(new Glyph(activity, icons[item], activity.ink), activity.lp(24, 24));
            TextView text = activity.text(labels[item], 16, activity.ink);
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); text.setSingleLine(true);
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            textLayout.leftMargin = activity.dp(16); row.addView(text, textLayout);
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x183377FF), null, null));
            row.setFocusable(true); row.setContentDescription(labels[item]);
            UiPolish.buttonRole(row);
            row.setOnClickListener(v -> {
                // The panel closes first so dialogs and focus changes from the action are not left
                // under it.
                panel.dismiss();
                switch (active) {
                    case 0: hide(activity, messageId, card); break;
                    case 1: about(activity, ad); break;
                    case 2: ask(activity, ad); break;
                    case 3: report(activity, ad, messageId); break;
                }
            });
            menu.addView(row, activity.lp(ViewGroup.LayoutParams.MATCH_PARENT, 54));
        }
        // The visible frame leaves out system bars and the keyboard.
        Rect visible = new Rect(); anchor.getWindowVisibleDisplayFrame(visible);
        int[] local = new int[2]; anchor.getLocationOnScreen(local);
        int gap = activity.dp(6), safety = activity.dp(8);
        // At most 240dp wide, with an 8dp margin on each side, and never below 1px.
        int width = Math.min(activity.dp(240), Math.max(1, visible.width() - safety * 2));
        // Height is the space above the anchor minus the gap, capped at 232dp, which is four 54dp
        // rows plus 16dp padding; with less room the ScrollView scrolls.
        int height = Math.min(activity.dp(232), Math.max(1, local[1] - visible.top - gap));
        // Aligns the panel's right edge with the anchor's right edge, then clamps it inside the
        // margins; when both bounds conflict the left bound wins.
        int screenX = Math.max(visible.left + safety, Math.min(
                local[0] + anchor.getWidth() - width, visible.right - safety - width));
        // The panel's bottom edge sits one gap above the anchor's top.
        int screenY = local[1] - gap - height;
        View host = anchor.getRootView();
        int[] hostScreen = new int[2], hostWindow = new int[2];
        host.getLocationOnScreen(hostScreen); host.getLocationInWindow(hostWindow);
        panel.setWidth(width); panel.setHeight(height);
        // showAtLocation takes coordinates in the host window, so the root view's offset between
        // screen and window is subtracted from the screen coordinates.
        panel.showAtLocation(host, Gravity.TOP | Gravity.LEFT,
                screenX - (hostScreen[0] - hostWindow[0]), screenY - (hostScreen[1] - hostWindow[1]));
    }
}
