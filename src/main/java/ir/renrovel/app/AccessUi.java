/*
 * Decides which features the signed-in account may use, based on server state JSON held on the
 * app, and builds the screens that depend on those decisions. allowed combines two sources: the
 * detail_access features and the user_limits features. The other gates, the access policy panel
 * and the contact form all build on allowed, and keys adds an api_key_purchases switch on top of
 * the api feature. The announcement dialog reads the same state and stores the last seen revision
 * for each user id in preferences. It writes that value only from the callback of the
 * announcement_seen post.
 */
package ir.renrovel.app;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class AccessUi {
    /**
     * A feature is denied only by an explicit false. A missing state object, a missing features
     * map or an absent key all count as allowed. The user_limits map applies only when enabled is
     * true and exempt is not. For example, enabled true, exempt false and features {web:false}
     * make allowed(app, "web") false even when detail_access allows it.
     */
    static boolean allowed(TimesApp app, String key) {
        JSONObject detail = app.state.optJSONObject("detail_access"),
                features = detail == null ? null : detail.optJSONObject("features");
        boolean detailAllowed = features == null || !features.has(key) || features.optBoolean(key);
        JSONObject limits = app.state.optJSONObject("user_limits"),
                limitFeatures = limits == null ? null : limits.optJSONObject("features");
        return detailAllowed && (limits == null || !limits.optBoolean("enabled")
                || limits.optBoolean("exempt") || limitFeatures == null
                || !limitFeatures.has(key) || limitFeatures.optBoolean(key));
    }
    /**
     * Shows a toast and returns false when the feature is denied, so callers such as contact can
     * return early.
     */
    static boolean require(MainActivity activity, String key) {
        if (allowed(activity.app, key)) return true;
        activity.toast("این امکان برای حساب رایگان غیرفعال است."); return false;
    }
    /**
     * Purchase is open unless the product carries purchase_open set to false.
     */
    static boolean purchase(TimesApp app, JSONObject product) {
        return !product.has("purchase_open") || product.optBoolean("purchase_open");
    }
    /**
     * Key issuance needs the api feature, plus an api_key_purchases flag in detail_access that is
     * either absent or true.
     */
    static boolean keys(TimesApp app) {
        JSONObject detail = app.state.optJSONObject("detail_access");
        return allowed(app, "api") && (detail == null || !detail.has("api_key_purchases")
                || detail.optBoolean("api_key_purchases"));
    }
    /**
     * Disabled views stay visible but are dimmed to 55% opacity. A suffix is added to their
     * accessibility description so screen readers announce the disabled state.
     */
    static void gate(View view, boolean allowed) {
        view.setEnabled(allowed); view.setAlpha(allowed ? 1f : .55f);
        if (!allowed) view.setContentDescription(view.getContentDescription() + "؛ غیرفعال");
    }

    static void announcement(MainActivity activity) {
        // Bails out while a request is running, when no user is signed in or a phone number is
        // still required, or when a panel or another notice is on screen, so this notice never
        // stacks on top of them.
        if (activity.isFinishing() || activity.isDestroyed() || activity.app.busy
                || activity.app.user() == null || activity.app.user().optBoolean("phone_required")
                || activity.activePanel != null && activity.activePanel.isShowing()
                || activity.noticeDialog != null && activity.noticeDialog.isShowing()) return;
        JSONObject notice = activity.app.state.optJSONObject("announcement");
        if (notice == null || notice.optString("text").isEmpty()) return;
        long uid = activity.app.user().optLong("id"), revision = notice.optLong("revision");
        // Revisions must be at least 1, and the stored value is keyed by user id. For example,
        // revision 3 is skipped once 3 or higher has been stored for that user, but a different
        // account still sees it.
        if (revision < 1 || activity.prefs.getLong("notice_seen_" + uid, 0L) >= revision) return;
        LinearLayout layout = activity.col(); activity.pad(layout, 20, 12);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.brand_wordmark); logo.setAdjustViewBounds(true);
        logo.setContentDescription("Nimbus");
        layout.addView(logo, activity.lp(ViewGroup.LayoutParams.MATCH_PARENT, 42));
        ScrollView scroll = new ScrollView(activity);
        TextView text = activity.text(notice.optString("text"), 15, activity.ink);
        text.setTextIsSelectable(true);
        scroll.addView(text);
        // The text area is capped at the smaller of 280dp and a third of the screen height. For
        // example, a 1920 px tall screen gives 640 px, which is then compared with 280dp converted
        // to pixels.
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(activity.dp(280), activity.getResources().getDisplayMetrics().heightPixels / 3)));
        AlertDialog dialog = new AlertDialog.Builder(activity.dialogContext())
                .setTitle("اطلاعیهٔ نیمبوس").setView(layout)
                .setPositiveButton("متوجه شدم", null).create();
        // The announcement guard above checks noticeDialog; noticeUid records which user the
        // notice was shown to.
        activity.noticeDialog = dialog; activity.noticeUid = uid;
        // Back presses and outside taps cannot dismiss the notice, so it is acknowledged only
        // through the button.
        dialog.setCancelable(false);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    // Ignores taps while busy, or when the signed-in user has changed since the
                    // dialog opened, so a revision is never posted or stored for a different
                    // account.
                    if (activity.app.busy || activity.app.user() == null
                            || activity.app.user().optLong("id") != uid) return;
                    activity.app.execute("در حال ثبت مشاهده…",
                            () -> activity.app.post(activity.j("action",
                                    "announcement_seen", "revision", revision)),
                            ignored -> {
                                // The seen revision is saved under this user's key and the dialog
                                // closed only in the execute callback, after the post has
                                // returned.
                                activity.prefs.edit()
                                        .putLong("notice_seen_" + uid, revision).apply();
                                dialog.dismiss();
                            });
                }));
        dialog.setOnDismissListener(ignored -> {
            // Clears the field only if it still points at this dialog, so a newer notice assigned
            // in the meantime is not lost.
            if (activity.noticeDialog == dialog)
                activity.noticeDialog = null;
        });
        dialog.show();
    }
    static void policy(MainActivity activity) {
        policyContent(activity, WorkspaceUi.panel(activity, "دسترسی‌های حساب", false));
    }
    /**
     * Clears and rebuilds the given layout, which lets the refresh button redraw the same panel in
     * place.
     */
    static void policyContent(MainActivity activity, LinearLayout layout) {
        layout.removeAllViews();
        String[][] items = {
                {"chat", "گفتگو"}, {"web", "جست‌وجوی وب"}, {"deep", "تحقیق عمیق"},
                {"upload_file", "ارسال فایل و ZIP"}, {"upload_image", "ارسال تصویر"},
                {"image", "ساخت تصویر"}, {"analysis", "تحلیل"}, {"build", "ساخت فایل"},
                {"speech", "خوانش پاسخ"}, {"prompt_bank", "کتابخانه پرامپت"},
                {"projects", "پروژه‌ها"}, {"outputs", "میز کار خروجی‌ها"}};
        // Each row goes through allowed, so it reflects both the detail_access and user_limits
        // decisions.
        for (String[] item : items) {
            activity.gap(layout, 10); boolean allowed = allowed(activity.app, item[0]);
            activity.add(layout, activity.text(item[1] + " · " + (allowed ? "فعال" : "غیرفعال"),
                    14, activity.ink));
        }
        JSONObject limits = activity.app.state.optJSONObject("user_limits");
        // Limit numbers appear only under the same enabled-and-not-exempt condition that allowed
        // uses.
        if (limits != null && limits.optBoolean("enabled") && !limits.optBoolean("exempt")) {
            activity.gap(layout, 16);
            activity.add(layout, activity.bold("سقف‌های حساب", 16));
            JSONObject numbers = limits.optJSONObject("numbers");
            String[][] labels = {{"requests_day", "درخواست روزانه"},
                    {"requests_month", "درخواست ماهانه"},
                    {"requests_minute", "درخواست در دقیقه"},
                    {"concurrent", "درخواست هم‌زمان"},
                    {"images_day", "تصویر روزانه"},
                    {"web_day", "جست‌وجوی روزانه"}, {"uploads_day", "فایل روزانه"},
                    {"speech_chars_day", "نویسهٔ صوتی روزانه"}};
            // Zero or missing numbers are skipped, so only positive limits are listed.
            for (String[] item : labels)
                if (numbers != null && numbers.optLong(item[0]) > 0)
                    activity.add(layout, activity.text(item[1] + ": "
                            + numbers.optLong(item[0]), 13, activity.muted));
        }
        AdsUi.quota(activity, layout);
        activity.gap(layout, 16);
        activity.add(layout, activity.button("تازه‌سازی دسترسی‌ها", true,
                () -> RefreshUi.panel(activity, layout,
                        () -> policyContent(activity, layout))));
    }
    static void contact(MainActivity activity) {
        if (!require(activity, "contacts")) return;
        LinearLayout layout = WorkspaceUi.panel(activity, "ارتباط", false);
        EditText name = activity.field("نام", false), email = activity.field("ایمیل", false),
                message = activity.field("پیام شما", false);
        name.setText(activity.app.user().optString("name"));
        email.setText(activity.app.user().optString("email"));
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        message.setSingleLine(false); message.setMinLines(4);
        // Caps the message at 3,000 characters while typing.
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3_000)});
        activity.add(layout, name); activity.gap(layout, 10); activity.add(layout, email);
        activity.gap(layout, 10); activity.add(layout, message); activity.gap(layout, 16);
        activity.add(layout, activity.button("ارسال پیام", true, () -> {
            String value = name.getText().toString().trim(),
                    address = email.getText().toString().trim(), body = message.getText().toString().trim();
            // Requires a trimmed name of at least 2 characters, an address matching the platform
            // email pattern, and a body of at least 10 characters before anything is sent.
            if (value.length() < 2 || !Patterns.EMAIL_ADDRESS.matcher(address).matches()
                    || body.length() < 10) { activity.toast("نام، ایمیل و متن پیام را کامل کنید."); return; }
            activity.app.execute("در حال ارسال پیام…", () -> activity.app.post(activity.j("action",
                    "contact", "name", value, "email", address, "message", body)),
                    ignored -> { activity.activePanel.dismiss(); activity.toast("پیام ارسال شد."); });
        }));
    }
}
