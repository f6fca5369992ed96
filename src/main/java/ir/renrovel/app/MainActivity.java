package ir.renrovel.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The app's one screen: sign-in, chat, plans and account, all built in code. */
public class MainActivity extends Activity {
    TimesApp app;
    SharedPreferences prefs;
    Typeface font;
    int ink, muted, blue, surface, soft, line, bg;
    boolean dark;
    int tab;
    LinearLayout root, body;
    EditText composer;
    LatestScroll115 chatScroll;
    final Map<Long, View> messageViews = new HashMap<>();
    final List<View> richViews = new ArrayList<>();
    boolean followLatest = true, foreground, started;
    Dialog activePanel, noticeDialog, videoDialog;
    long noticeUid;
    HistoryList historyAdapter;
    SpeechReader speech;
    ErrorNotice errors;
    RefreshUi refreshUi;
    PhotoStudio photoStudio;
    byte[] pendingDownload;
    String pendingDownloadName = "";
    Uri cameraUri;
    String authMode = "login", authName = "", authEmail = "", authPassword = "", authCode = "", authPhone = "";
    boolean accepted, forceEmail256, reauth225;
    long resendAt;
    String renderedLoginMethods256 = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (TimesApp) getApplication();
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        dark = prefs.getBoolean("dark", false);
        font = Typeface.createFromAsset(getAssets(), "vazirmatn.ttf");
        errors = new ErrorNotice(this);
        refreshUi = new RefreshUi(this);
        speech = new SpeechReader(this);
        photoStudio = new PhotoStudio(this, saved);
        app.listener = this::stateChanged;
        photoStudio.acceptIntent(getIntent());
        render();
        app.refresh();
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); photoStudio.acceptIntent(intent); stateChanged(); }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); photoStudio.save(out); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoStudio.result(requestCode, resultCode, data)) return;
        if (requestCode == 105) { if (resultCode == RESULT_OK && data != null) ChatTools.saveDownload(this, data.getData()); }
        else if (requestCode == 116) app.updates.resumeInstaller(this);
        else if (requestCode == 117) toast(resultCode == RESULT_OK ? "نسخهٔ جدید نصب شد." : "نصب انجام نشد.");
        else chatResult(requestCode, resultCode, data);
    }

    @Override protected void onStart() { super.onStart(); started = true; }

    @Override protected void onStop() { started = false; super.onStop(); }

    @Override protected void onResume() { super.onResume(); foreground = true; app.updates.check(false); }

    @Override protected void onPause() { foreground = false; capture(); super.onPause(); }

    @Override protected void onDestroy() {
        if (app.listener != null && !isChangingConfigurations()) app.listener = null;
        errors.destroy();
        refreshUi.clear();
        super.onDestroy();
    }

    /** Every change of the app's state reaches the screen through here. */
    void stateChanged() {
        if (isDestroyed()) return;
        authChanged();
        refreshUi.observe();
        PromptLibrary.onState(this);
        photoStudio.onState();
        AccessUi.announcement(this);
    }

    // ---- building blocks ----

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout col() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

    LinearLayout card() { LinearLayout card = col(); pad(card, 16, 14); card.setBackground(shape(surface, 18, line)); return card; }

    TextView text(String s, int size, int colour) {
        TextView view = new TextView(this);
        view.setText(s); view.setTextSize(size); view.setTextColor(colour); view.setTypeface(font); view.setLineSpacing(0, 1.15f);
        return view;
    }

    TextView bold(String s, int size) { TextView view = text(s, size, ink); view.setTypeface(Typeface.create(font, Typeface.BOLD)); return view; }

    TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(label, 15, primary ? 0xFFFFFFFF : ink);
        view.setTypeface(Typeface.create(font, Typeface.BOLD));
        view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48)); pad(view, 16, 10);
        view.setBackground(shape(primary ? blue : soft, 14, primary ? 0 : line));
        view.setFocusable(true); view.setClickable(true);
        UiPolish.buttonRole(view);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    EditText field(String hint, boolean password) {
        EditText input = new EditText(this);
        input.setHint(hint); input.setTypeface(font); input.setTextColor(ink); input.setHintTextColor(muted); input.setTextSize(15);
        input.setBackground(UiPolish.fieldBackground(this)); pad(input, 14, 10); input.setMinHeight(dp(48));
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        return input;
    }

    View icon(String glyph, String description, Runnable action) { return iconView(glyph, description, action, ink, 24); }

    View actionIcon(String glyph, String description, Runnable action) { return iconView(glyph, description, action, muted, 20); }

    private View iconView(String glyph, String description, Runnable action, int colour, int size) {
        FrameLayout frame = new FrameLayout(this);
        frame.addView(new Glyph(this, glyph, colour), new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER));
        frame.setContentDescription(description); frame.setFocusable(true); frame.setClickable(true);
        UiPolish.buttonRole(frame);
        frame.setOnClickListener(v -> action.run());
        return frame;
    }

    void gap(LinearLayout layout, int size) {
        View space = new View(this);
        layout.addView(space, layout.getOrientation() == LinearLayout.VERTICAL ? new LinearLayout.LayoutParams(1, dp(size)) : new LinearLayout.LayoutParams(dp(size), 1));
    }

    void pad(View view, int h, int v) { view.setPadding(dp(h), dp(v), dp(h), dp(v)); }

    void add(LinearLayout layout, View view) { layout.addView(view, new LinearLayout.LayoutParams(-1, -2)); }

    LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w < 0 ? w : dp(w), h < 0 ? h : dp(h)); }

    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    TextView center(TextView view) { view.setGravity(Gravity.CENTER); return view; }

    ImageView logo(int size) {
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.brand_mark); view.setContentDescription("اوربیت");
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return view;
    }

    /** The logo, turning while the app waits unless the animate_logo setting is off. */
    ImageView rotatingLogo(int size) {
        ImageView view = logo(size);
        if (prefs.getBoolean("animate_logo", true)) {
            ObjectAnimator turn = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
            turn.setDuration(1400); turn.setRepeatCount(ValueAnimator.INFINITE); turn.setInterpolator(new LinearInterpolator());
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) { turn.start(); }
                public void onViewDetachedFromWindow(View v) { turn.cancel(); }
            });
        }
        return view;
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    void external(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { toast("برنامه‌ای برای باز کردن این نشانی پیدا نشد."); }
    }

    void share(String text) { throw new UnsupportedOperationException("issue 5"); }

    CharSequence markdown(String text) { return Markdown.render(text, soft); }

    /** An amount in tomans, grouped, in Persian digits. */
    String money(double amount) { return java.text.NumberFormat.getNumberInstance(new java.util.Locale("fa")).format(amount) + " تومان"; }

    JSONObject j(Object... keyValues) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i + 1 < keyValues.length; i += 2) object.put((String) keyValues[i], keyValues[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return object;
    }

    TextWatcher watcher(Runnable changed) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { changed.run(); }
        };
    }

    Context dialogContext() {
        return new ContextThemeWrapper(this, dark ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Material_Light_Dialog);
    }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus == null ? getWindow().getDecorView().getWindowToken() : focus.getWindowToken(), 0);
    }

    /** Keeps the composer's text as the draft before the screen is rebuilt. */
    void capture() { if (composer != null) app.draft = composer.getText().toString(); }

    void palette() {
        blue = prefs.getInt("accent", 0xFF2563EB);
        bg = dark ? 0xFF0F1115 : 0xFFF5F7FB; surface = dark ? 0xFF181B22 : 0xFFFFFFFF; soft = dark ? 0xFF232733 : 0xFFEEF1F7;
        line = dark ? 0xFF323846 : 0xFFDCE1EA; ink = dark ? 0xFFF2F4F7 : 0xFF111827; muted = dark ? 0xFFA3ABB9 : 0xFF5B6475;
    }

    /** Makes the layout the whole screen. */
    void install(LinearLayout layout) {
        root = layout;
        layout.setBackgroundColor(bg);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        getWindow().setStatusBarColor(bg);
        setContentView(layout);
    }

    /** Rebuilds the whole screen for the current account and tab. */
    void render() {
        palette();
        JSONObject user = app.user();
        app.refreshUid = user == null ? 0 : user.optLong("id");
        composer = null; chatScroll = null; body = null; messageViews.clear();
        if (user == null) AuthUi.render(this);
        else if (user.optBoolean("phone_required") && user.optString("phone").isEmpty()) { authMode = "phone"; AuthUi.render(this); }
        else {
            LinearLayout frame = col(); install(frame);
            body = col(); frame.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            if (tab == 0) chat(); else if (tab == 2) plans(); else account();
            frame.addView(tabs(), new LinearLayout.LayoutParams(-1, -2));
        }
        errors.sync();
    }

    LinearLayout tabs() {
        LinearLayout bar = row(); bar.setBackgroundColor(surface); pad(bar, 8, 6);
        String[] labels = {"گفتگو", "پلن‌ها", "حساب"}; int[] ids = {0, 2, 3};
        for (int i = 0; i < labels.length; i++) {
            int target = ids[i];
            TextView item = text(labels[i], 14, tab == target ? blue : muted); center(item); item.setMinHeight(dp(48));
            item.setOnClickListener(v -> { if (tab == target) return; capture(); tab = target; render(); });
            bar.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return bar;
    }

    // ---- sign-in (issue 3) ----

    /** Shows the sign-in screen in this mode (login, register, forgot_password, a phone-login mode). */
    void auth(String mode) { authMode = mode; app.error = ""; render(); }

    /**
     * While the sign-in screen is up it follows every change of the state: busy while a request
     * runs, then the mode the answer set, or the signed-in screen.
     */
    void authChanged() { if (body == null) render(); }

    /** Asks the site for a Google sign-in address and its verifier, keeps the verifier and opens the address. */
    void googleAuth() {
        if (app.busy) return;
        hideKeyboard();
        app.execute("در حال آماده‌سازی ورود با گوگل…", () -> app.post(j("action", "google_start")), r -> {
            app.googleVerifier = r.optString("verifier");
            external(r.optString("url"));
        });
    }

    /** Asks the site whether the pending Google sign-in finished; signed in when it did. */
    void checkGoogle() {
        String verifier = app.googleVerifier;
        if (app.busy || verifier.isEmpty()) return;
        app.execute("در حال بررسی ورود با گوگل…", () -> {
            JSONObject r = app.post(j("action", "google_check", "verifier", verifier));
            if (r.optBoolean("signed_in")) app.refreshNow();
            return r;
        }, r -> {
            if (!r.optBoolean("signed_in")) { toast("ورود در مرورگر هنوز تأیید نشده است."); return; }
            if (app.googleVerifier.equals(verifier)) app.googleVerifier = "";
            reauth225 = false; authMode = "login"; tab = 0;
        });
    }

    /** Signs out on the site, then shows the signed-out screen; the account area's log-out calls it. */
    void logout() {
        if (app.busy) return;
        app.execute("در حال خروج…", () -> { app.post(j("action", "logout")); return app.refreshNow(); }, r -> {
            authMode = "login"; authPassword = ""; authCode = ""; tab = 0;
        });
    }

    // ---- chat (issue 4) ----

    /** The chat tab; issue 4 builds it (header, message list, composer). */
    void chat() { chatScroll = new LatestScroll115(this); body.addView(chatScroll, new LinearLayout.LayoutParams(-1, -1)); }

    void updateSendControl() { }

    /** The chat's own activity results: picked files, photos, the camera and dictation. */
    void chatResult(int requestCode, int resultCode, Intent data) { }

    void updateLatest() { throw new UnsupportedOperationException("issue 4"); }

    String[] toolLabels() { throw new UnsupportedOperationException("issue 4"); }

    void pick() { throw new UnsupportedOperationException("issue 4"); }

    void photos() { throw new UnsupportedOperationException("issue 4"); }

    void camera() { throw new UnsupportedOperationException("issue 4"); }

    Intent cameraIntent() { throw new UnsupportedOperationException("issue 4"); }

    void cleanupCamera() { throw new UnsupportedOperationException("issue 4"); }

    // ---- workspace (issue 6) ----

    void conversationOptions(JSONObject conversation, Dialog dialog) { throw new UnsupportedOperationException("issue 6"); }

    void exportConversation() { throw new UnsupportedOperationException("issue 6"); }

    // ---- account (issue 7) ----

    /** Tab 2: the site's products; each is bought only while its sale is open. */
    void plans() {
        LinearLayout page = page("پلن‌ها");
        add(page, text("بستهٔ مناسب را انتخاب کن؛ پرداخت در درگاه سایت انجام می‌شود.", 13, muted));
        org.json.JSONArray products = app.array("products");
        int count = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) continue;
            count++;
            gap(page, 12);
            LinearLayout card = card();
            add(card, bold(product.optString("name"), 17));
            if (!product.optString("description").isEmpty()) add(card, text(product.optString("description"), 13, muted));
            add(card, text(money(product.optDouble("price")), 15, ink));
            gap(card, 10);
            boolean open = AccessUi.purchase(app, product);
            TextView buy = button(open ? "خرید " + product.optString("name") : "فروش " + product.optString("name") + " بسته است", true, () -> buy(product));
            buy.setContentDescription(buy.getText());
            AccessUi.gate(buy, open);
            add(card, buy);
            add(page, card);
        }
        if (count == 0) { gap(page, 12); add(page, text(DistributionPolicy.NO_SALES, 14, muted)); }
    }

    /** Creates the order with the site, then opens its payment address. */
    void buy(JSONObject product) {
        if (!AccessUi.purchase(app, product)) { toast("فروش این بسته فعلاً بسته است."); return; }
        if (app.busy) return;
        app.execute("در حال ثبت سفارش…", () -> {
            JSONObject order = app.post(j("action", "order_create", "product_id", product.optLong("id")));
            app.refreshNow();
            return order;
        }, order -> external(order.optString("payment_url")));
    }

    /** Tab 3: profile, the account's orders and the account's tools. */
    void account() {
        JSONObject user = app.user();
        LinearLayout page = page("حساب کاربری");
        LinearLayout profile = card();
        add(profile, bold(user.optString("name"), 17));
        add(profile, text(user.optString("email"), 13, muted));
        if (!user.optString("phone").isEmpty()) add(profile, text(user.optString("phone"), 13, muted));
        add(page, profile);
        gap(page, 18);
        add(page, bold("سفارش‌ها", 17));
        org.json.JSONArray orders = app.array("orders");
        int count = 0;
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) continue;
            count++;
            gap(page, 8);
            LinearLayout card = card();
            JSONObject plan = order.optJSONObject("plan");
            add(card, bold(plan == null ? "بسته" : plan.optString("name"), 15));
            String status = order.optString("status");
            add(card, text("#" + order.optLong("id") + " · " + money(order.optDouble("amount")) + " · "
                    + ("paid".equals(status) ? "پرداخت‌شده" : "unpaid".equals(status) ? "در انتظار پرداخت" : status), 13, muted));
            add(page, card);
        }
        if (count == 0) add(page, text("هنوز سفارشی ثبت نشده است.", 14, muted));
        gap(page, 18);
        WorkspaceUi.entry(this, page, "code", "کلیدهای API", () -> AccountTools.keys(this));
        WorkspaceUi.entry(this, page, "shield", "دسترسی ها", () -> WorkspaceUi.access(this));
        WorkspaceUi.entry(this, page, "chat", "تیکت‌ها", () -> TicketUi.open(this));
        WorkspaceUi.entry(this, page, "download", "به‌روزرسانی نرم‌افزار", () -> UpdateUi.open(this));
        WorkspaceUi.entry(this, page, "arrow", "خروج از حساب", this::logout);
    }

    /** A tab's page: one ScrollView in body, as RefreshUi.repaintBody needs. */
    LinearLayout page(String title) {
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        LinearLayout page = col(); pad(page, 18, 18);
        scroll.addView(page);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        add(page, bold(title, 22)); gap(page, 10);
        return page;
    }

    /** Null: the new ticket form; else the ticket's messages with a reply form while it is not closed. */
    void ticket(JSONObject ticket) {
        if (ticket == null) { ticketForm(); return; }
        long id = ticket.optLong("id");
        LinearLayout panel = WorkspaceUi.panel(this, ticket.optString("subject"), false);
        String status = TicketUi.status(ticket);
        add(panel, text("#" + id + " · " + (status.equals("closed") ? "بسته شده" : status.equals("answered") ? "پاسخ داده شده" : "در حال بررسی"), 12, muted));
        org.json.JSONArray messages = ticket.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            gap(panel, 10);
            LinearLayout card = card();
            add(card, bold("support".equals(message.optString("from")) ? "پشتیبانی" : "شما", 13));
            TextView value = text(message.optString("text"), 14, ink); value.setTextIsSelectable(true);
            add(card, value);
            add(panel, card);
        }
        if (status.equals("closed")) return;
        gap(panel, 14);
        EditText reply = field("پاسخ شما", false); reply.setSingleLine(false); reply.setMinLines(3);
        add(panel, reply); gap(panel, 10);
        add(panel, button("ارسال پاسخ", true, () -> {
            String value = reply.getText().toString().trim();
            if (value.isEmpty()) { toast("متن پاسخ را بنویسید."); return; }
            mutate("در حال ارسال پاسخ…", j("action", "ticket_reply", "id", id, "message", value), () -> {
                org.json.JSONArray tickets = app.array("tickets");
                for (int i = 0; i < tickets.length(); i++) if (tickets.optJSONObject(i) != null && tickets.optJSONObject(i).optLong("id") == id) { ticket(tickets.optJSONObject(i)); return; }
                TicketUi.open(this);
            });
        }));
    }

    void ticketForm() {
        LinearLayout panel = WorkspaceUi.panel(this, "تیکت جدید", false);
        EditText subject = field("موضوع", false), message = field("متن تیکت", false);
        message.setSingleLine(false); message.setMinLines(4);
        add(panel, subject); gap(panel, 10); add(panel, message); gap(panel, 10);
        android.widget.RadioGroup categories = new android.widget.RadioGroup(this);
        String[][] items = {{"technical", "مشکل فنی"}, {"billing", "پرداخت و سفارش"}, {"account", "حساب کاربری"}, {"other", "سایر"}};
        for (String[] item : items) {
            android.widget.RadioButton option = new android.widget.RadioButton(this);
            option.setId(View.generateViewId()); option.setTag(item[0]); option.setText(item[1]);
            option.setTextColor(ink); option.setTypeface(font);
            categories.addView(option);
            if (item[0].equals("other")) categories.check(option.getId());
        }
        add(panel, categories); gap(panel, 14);
        add(panel, button("ثبت تیکت", true, () -> {
            String title = subject.getText().toString().trim(), text = message.getText().toString().trim();
            if (title.isEmpty() || text.isEmpty()) { toast("موضوع و متن تیکت را بنویسید."); return; }
            Object category = categories.findViewById(categories.getCheckedRadioButtonId()).getTag();
            mutate("در حال ثبت تیکت…", j("action", "ticket", "subject", title, "message", text, "category", category),
                    () -> { toast("تیکت ثبت شد."); TicketUi.open(this); });
        }));
    }

    /** Posts the body, refreshes the state, then runs done. */
    void mutate(String label, JSONObject body, Runnable done) {
        app.execute(label, () -> {
            JSONObject result = app.post(body);
            app.refreshNow();
            return result;
        }, ignored -> { if (done != null) done.run(); });
    }

    // ---- library (issue 8) ----

    void promptLibrary() { throw new UnsupportedOperationException("issue 8"); }
}
