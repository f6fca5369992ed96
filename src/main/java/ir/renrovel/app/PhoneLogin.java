/*
 * Draws the two-step phone sign-in screen, with the step picked by m.authMode, and sends its
 * requests. Text watchers copy the input into m.authPhone or m.authCode. submit validates those
 * fields and then either calls request, which posts phone_login_request and moves to CODE with a
 * resend deadline, or posts phone_login_verify and returns to login mode. countdown drives the
 * resend button from m.resendAt, and options adds the entry button only when the state's
 * login_methods allows phone.
 */
package ir.renrovel.app;

import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Sign-in by mobile number and an SMS code. */
final class PhoneLogin {
    /** The two steps: the mobile number, then the code the site sent to it. */
    static final String NUMBER = "phone_login", CODE = "phone_login_verify";

    /** The phone-login modes this class draws itself. */
    static boolean ownMode(String mode) { return mode.equals(NUMBER) || mode.equals(CODE); }

    /**
     * Rebuilds the whole page on each call, and m.app.busy decides the action label (the running
     * operation's text), its enabled state and the spinner.
     */
    static void render(MainActivity m) {
        boolean code = m.authMode.equals(CODE);
        LinearLayout root = m.col(); m.install(root);
        ScrollView scroll = new ScrollView(m); scroll.setFillViewport(true);
        LinearLayout page = m.col(); m.pad(page, 24, 24); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.addView(m.logo(56)); m.gap(page, 18);
        m.add(page, m.bold("ورود با شمارهٔ موبایل", 25)); m.gap(page, 8);
        m.add(page, m.text(code ? "کد شش‌رقمی پیامک‌شده به " + m.authPhone : "کد ورود با پیامک به شمارهٔ موبایلت فرستاده می‌شود.", 14, m.muted)); m.gap(page, 22);
        EditText input = m.field(code ? "کد ۶ رقمی" : "09121234567", false);
        if (code) UiPolish.field(m, input, "کد پیامکی", m.authCode, InputType.TYPE_CLASS_NUMBER, null, true);
        else UiPolish.field(m, input, "شمارهٔ موبایل", m.authPhone, InputType.TYPE_CLASS_PHONE, "phone", true);
        // Forces left-to-right so digits and a leading + keep their order inside the right-to-left
        // page.
        input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Six matches the code check in submit. Eighteen leaves room for separators that
        // normalized() strips, e.g. "+98 912 123 4567" is 16 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(code ? 6 : 18)});
        // Keeps the typed text in the activity fields so a re-render refills it, and submit reads
        // those fields rather than the view.
        input.addTextChangedListener(m.watcher(() -> { if (code) m.authCode = input.getText().toString(); else m.authPhone = input.getText().toString(); }));
        AuthUi.labelled(m, page, code ? "کد پیامکی" : "شمارهٔ موبایل", input);
        TextView action = m.button(m.app.busy ? m.app.operation : code ? "ورود" : "ارسال کد", true, () -> submit(m, input, code));
        action.setEnabled(!m.app.busy); action.setAlpha(m.app.busy ? .5f : 1); m.add(page, action);
        if (m.app.busy) { m.gap(page, 14); page.addView(m.rotatingLogo(32), m.lp(32, 32)); }
        m.gap(page, 16);
        if (code) {
            // Checks busy and the deadline itself as well, then resends to the normalized stored
            // number.
            TextView resend = m.button("ارسال مجدد کد", false, () -> { if (!m.app.busy && System.currentTimeMillis() >= m.resendAt) request(m, normalized(m)); });
            m.add(page, resend); m.gap(page, 10);
            countdown(m, resend);
            m.add(page, m.button("تغییر شماره", false, () -> m.auth(NUMBER))); m.gap(page, 10);
        }
        m.add(page, m.button("بازگشت به ورود", false, () -> { m.hideKeyboard(); m.auth("login"); }));
    }

    static void submit(MainActivity m, EditText input, boolean code) {
        if (m.app.busy) return;
        // When offline, nothing is posted and a state refresh is started instead.
        if (!m.app.online) { m.app.refresh(); return; }
        String phone = normalized(m);
        if (!code) {
            // Accepts 09 plus nine digits (09121234567), 98 or 0098 then 9 and nine digits, or +
            // with 8 to 15 digits not starting with 0.
            if (!phone.matches("(?:09[0-9]{9}|(?:98|0098)9[0-9]{9}|\\+[1-9][0-9]{7,14})")) { UiPolish.error(input, "شمارهٔ موبایل معتبر وارد کنید"); return; }
            request(m, phone);
            return;
        }
        String sms = UiPolish.digits(m.authCode).trim();
        if (!sms.matches("[0-9]{6}")) { UiPolish.error(input, "کد شش‌رقمی وارد کنید"); return; }
        m.hideKeyboard();
        // The state is refreshed right after the verify post in the same task, and on success the
        // code, reauth flag, mode and tab are reset.
        m.app.execute("در حال ورود…", () -> { JSONObject r = m.app.post(m.j("action", "phone_login_verify", "phone", phone, "code", sms)); m.app.refreshNow(); return r; },
                r -> { m.authCode = ""; m.reauth = false; m.authMode = "login"; m.tab = 0; });
    }

    /** Asks the site to text a code to the number; the code step follows. */
    static void request(MainActivity m, String phone) {
        m.hideKeyboard();
        m.app.execute("ارسال کد…", () -> m.app.post(m.j("action", "phone_login_request", "phone", phone)), r -> {
            m.authCode = ""; m.authMode = CODE;
            // resend_in is in seconds, defaulting to 60, e.g. 90 puts resendAt 90000 ms from now.
            m.resendAt = System.currentTimeMillis() + r.optLong("resend_in", 60) * 1000;
        });
    }

    /** The mobile number as typed, in ASCII digits without spaces, brackets, dots or dashes. */
    static String normalized(MainActivity m) { return UiPolish.digits(m.authPhone).replaceAll("[\\s().\\-]", ""); }

    /** The resend button counts down to resendAt in whole seconds and is enabled at zero. */
    static void countdown(MainActivity m, TextView resend) {
        Runnable tick = new Runnable() {
            public void run() {
                // Stops once a re-render has detached this button or the activity is gone.
                if (!resend.isAttachedToWindow() || m.isDestroyed()) return;
                // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives
                // 1, and a passed deadline clamps to 0.
                long sec = Math.max(0, (m.resendAt - System.currentTimeMillis() + 999) / 1000);
                resend.setText(sec > 0 ? "ارسال مجدد کد · " + sec + " ثانیه" : "ارسال مجدد کد");
                resend.setEnabled(sec == 0 && !m.app.busy); resend.setAlpha(resend.isEnabled() ? 1 : .5f);
                // Reschedules only while counting, so the loop ends at zero.
                if (sec > 0) resend.postDelayed(this, 1000);
            }
        };
        resend.post(tick);
        resend.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { }
            // Drops a pending tick when the button leaves the window. Re-attaching does not
            // restart it.
            public void onViewDetachedFromWindow(View v) { resend.removeCallbacks(tick); }
        });
    }

    /** The state's login_methods, or an empty object. */
    static JSONObject methods(MainActivity m) {
        JSONObject methods = m.app.state.optJSONObject("login_methods");
        return methods == null ? new JSONObject() : methods;
    }

    /** Its entry on the sign-in screen when the site offers phone login. */
    static void options(MainActivity m, LinearLayout layout) {
        // A missing or false phone flag adds no entry.
        if (!methods(m).optBoolean("phone")) return;
        TextView entry = m.button("ورود با شمارهٔ موبایل", false, () -> { m.hideKeyboard(); m.auth(NUMBER); });
        entry.setEnabled(!m.app.busy);
        m.add(layout, entry); m.gap(layout, 18);
    }
}
