/*
 * Builds the whole interface in code from the state held in TimesApp and redraws it from
 * stateChanged, which is installed as app.listener. render() chooses the sign-in screen from
 * AuthUi, the phone prompt, or the tabbed screen with chat, plans or account. The chat tab is then
 * updated in place by updateSendControl, which compares cache keys (shownChat, shownExtras,
 * sendMode) so only the parts that changed are rebuilt. Requests go through app.execute with a
 * label, a work step that returns a JSONObject, and a callback that receives it. capture() copies
 * the composer into app.draft before every rebuild, pause or hand-off, so typed text survives.
 */
package ir.renrovel.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's one screen: sign-in, chat, plans and account, all built in code. */
public class MainActivity extends Activity {
    TimesApp app;
    SharedPreferences prefs;
    Typeface font;
    /**
     * palette() sets these at the start of every render from dark and the stored accent. Views
     * built earlier keep their old colours until the next rebuild.
     */
    int ink, muted, accent, surface, soft, line, bg;
    boolean dark;
    /**
     * render shows chat for 0 and plans for 2, and any other value falls through to account.
     * tabs() only sets 0, 2 and 3.
     */
    int tab;
    /**
     * body stays null while the sign-in or phone screen is shown. authChanged relies on that to
     * keep rebuilding that screen on every state change.
     */
    LinearLayout root, body;
    EditText composer;
    LatestScroll chatScroll;
    /**
     * Maps message ids to their views. showMessages and render clear it whenever the list is
     * rebuilt.
     */
    final Map<Long, View> messageViews = new HashMap<>();
    /**
     * Every entry is cast to WebView and destroyed in dropRichViews and onDestroy, so only
     * WebViews may be added here.
     */
    final List<View> richViews = new ArrayList<>();
    /**
     * LatestScroll reads and writes followLatest through its Host, sendDraft and the resume
     * control set it again, and updateLatest reads it to show the jump button.
     */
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
    /**
     * These keep typed sign-in input and the current sign-in mode across the full rebuilds that
     * render() does.
     */
    String authMode = "login", authName = "", authEmail = "", authPassword = "", authCode = "", authPhone = "";
    boolean accepted, forceEmail, reauth;
    long resendAt;
    String renderedLoginMethods = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (TimesApp) getApplication();
        // This preference file holds dark, accent and animate_logo, which palette, onCreate and
        // rotatingLogo read.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        dark = prefs.getBoolean("dark", false);
        font = Typeface.createFromAsset(getAssets(), "vazirmatn.ttf");
        errors = new ErrorNotice(this);
        refreshUi = new RefreshUi(this);
        speech = new SpeechReader(this);
        // PhotoStudio gets the saved bundle to restore its state, matching what
        // onSaveInstanceState writes through photoStudio.save.
        photoStudio = new PhotoStudio(this, saved);
        // The listener is set before acceptIntent and render, so state changes they cause already
        // reach stateChanged.
        app.listener = this::stateChanged;
        photoStudio.acceptIntent(getIntent());
        // The cached state is drawn first, and app.refresh() then asks for fresh state, which
        // comes back through the listener.
        render();
        app.refresh();
    }

    /**
     * setIntent makes later getIntent calls see the newest intent, and stateChanged redraws with
     * whatever PhotoStudio took from it.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); photoStudio.acceptIntent(intent); stateChanged(); }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); photoStudio.save(out); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhotoStudio sees every result first and returns true for those it consumed. Only the
        // rest are routed by request code below, and chatResult ignores codes it does not know.
        if (photoStudio.result(requestCode, resultCode, data)) return;
        // Code 105 brings the chosen save location to ChatTools.saveDownload, 116 resumes the
        // installer, and 117 reports the outcome of an install.
        if (requestCode == 105) { if (resultCode == RESULT_OK && data != null) ChatTools.saveDownload(this, data.getData()); }
        else if (requestCode == 116) app.updates.resumeInstaller(this);
        else if (requestCode == 117) toast(resultCode == RESULT_OK ? "نسخهٔ جدید نصب شد." : "نصب انجام نشد.");
        else chatResult(requestCode, resultCode, data);
    }

    @Override protected void onStart() { super.onStart(); started = true; }

    @Override protected void onStop() { started = false; super.onStop(); }

    @Override protected void onResume() { super.onResume(); foreground = true; app.updates.check(false); }

    /**
     * The draft is captured before super.onPause, so text typed just before leaving the screen is
     * kept in app.draft.
     */
    @Override protected void onPause() { foreground = false; capture(); super.onPause(); }

    @Override protected void onDestroy() {
        // During a configuration change the listener is left in place, and the recreated
        // activity's onCreate replaces it.
        if (app.listener != null && !isChangingConfigurations()) app.listener = null;
        errors.destroy();
        refreshUi.clear();
        speech.stop();
        for (View view : richViews) ((WebView) view).destroy();
        richViews.clear();
        super.onDestroy();
    }

    /** Every change of the app's state reaches the screen through here. */
    void stateChanged() {
        // State callbacks can arrive after the activity is destroyed, and building views then
        // would act on a dead window.
        if (isDestroyed()) return;
        // authChanged runs first because it may rebuild the whole screen, and the observers after
        // it then update the new views.
        authChanged();
        refreshUi.observe();
        PromptLibrary.onState(this);
        photoStudio.onState();
        AccessUi.announcement(this);
    }

    // ---- building blocks ----

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * With density 2.75, 16 dp becomes Math.round(44.0) = 44 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout col() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

    /**
     * The card reads surface and line at call time, so it must be built after palette() has run.
     */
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
        // shape() skips the stroke when it is 0, so primary buttons have no outline and the others
        // get a 1 dp border in line.
        view.setBackground(shape(primary ? accent : soft, 14, primary ? 0 : line));
        view.setFocusable(true); view.setClickable(true);
        UiPolish.buttonRole(view);
        // The action runs on every click with no busy check, so callers guard against app.busy
        // themselves.
        view.setOnClickListener(v -> action.run());
        return view;
    }

    EditText field(String hint, boolean password) {
        EditText input = new EditText(this);
        input.setHint(hint); input.setTypeface(font); input.setTextColor(ink); input.setHintTextColor(muted); input.setTextSize(15);
        input.setBackground(UiPolish.fieldBackground(this)); pad(input, 14, 10); input.setMinHeight(dp(48));
        // Password fields stay single-line, and every other field accepts several lines.
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        return input;
    }

    View icon(String glyph, String description, Runnable action) { return iconView(glyph, description, action, ink, 24); }

    View actionIcon(String glyph, String description, Runnable action) { return iconView(glyph, description, action, muted, 20); }

    private View iconView(String glyph, String description, Runnable action, int colour, int size) {
        FrameLayout frame = new FrameLayout(this);
        // The glyph is a fixed dp square centred in a frame whose size the caller sets, for
        // example lp(48, 48), which keeps touch targets at 48 dp.
        frame.addView(new Glyph(this, glyph, colour), new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER));
        frame.setContentDescription(description); frame.setFocusable(true); frame.setClickable(true);
        UiPolish.buttonRole(frame);
        frame.setOnClickListener(v -> action.run());
        return frame;
    }

    void gap(LinearLayout layout, int size) {
        View space = new View(this);
        // The cross dimension is 1 px: a vertical layout gets a space 1 px wide and size dp tall,
        // and a horizontal layout the reverse.
        layout.addView(space, layout.getOrientation() == LinearLayout.VERTICAL ? new LinearLayout.LayoutParams(1, dp(size)) : new LinearLayout.LayoutParams(dp(size), 1));
    }

    void pad(View view, int h, int v) { view.setPadding(dp(h), dp(v), dp(h), dp(v)); }

    void add(LinearLayout layout, View view) { layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }

    /**
     * Negative values (MATCH_PARENT −1, WRAP_CONTENT −2) pass through unscaled, so lp(48,
     * WRAP_CONTENT) is 48 dp wide and wraps its height.
     */
    LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w < 0 ? w : dp(w), h < 0 ? h : dp(h)); }

    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(radius));
        // A stroke argument of 0 means no border, so a fully transparent stroke colour cannot be
        // asked for.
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
        // The animator starts on attach and cancels on detach, so it only turns while the view is
        // on screen and stops when the list is rebuilt.
        if (prefs.getBoolean("animate_logo", true)) {
            ObjectAnimator turn = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
            // One full turn takes 1400 ms at constant speed and repeats without end.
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
        // When no installed app can open the address, the user gets a toast instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { toast("برنامه‌ای برای باز کردن این نشانی پیدا نشد."); }
    }

    void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try { startActivity(Intent.createChooser(send, "اشتراک‌گذاری")); }
        catch (ActivityNotFoundException e) { toast("برنامه‌ای برای اشتراک‌گذاری پیدا نشد."); }
    }

    CharSequence markdown(String text) { return Markdown.render(text, soft); }

    /** An amount in tomans, grouped, in Persian digits. */
    String money(double amount) { return java.text.NumberFormat.getNumberInstance(new java.util.Locale("fa")).format(amount) + " تومان"; }

    JSONObject j(Object... keyValues) {
        JSONObject object = new JSONObject();
        // The values are read as key/value pairs, so j("action", "logout") gives
        // {"action":"logout"}. A trailing unpaired key is ignored, and a non-String or null key is
        // rethrown as IllegalArgumentException.
        try { for (int i = 0; i + 1 < keyValues.length; i += 2) object.put((String) keyValues[i], keyValues[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return object;
    }

    TextWatcher watcher(Runnable changed) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Only afterTextChanged runs the callback, so it fires once per edit.
            public void afterTextChanged(Editable s) { changed.run(); }
        };
    }

    Context dialogContext() {
        // Dialogs follow the app's own dark flag, not the system theme.
        return new ContextThemeWrapper(this, dark ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Material_Light_Dialog);
    }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus == null ? getWindow().getDecorView().getWindowToken() : focus.getWindowToken(), 0);
    }

    /** Keeps the composer's text as the draft before the screen is rebuilt. */
    void capture() { if (composer != null) app.draft = composer.getText().toString(); }

    void palette() {
        // When no accent has been saved, the default blue is used.
        accent = prefs.getInt("accent", 0xFF2563EB);
        bg = dark ? 0xFF0F1115 : 0xFFF5F7FB; surface = dark ? 0xFF181B22 : 0xFFFFFFFF; soft = dark ? 0xFF232733 : 0xFFEEF1F7;
        line = dark ? 0xFF323846 : 0xFFDCE1EA; ink = dark ? 0xFFF2F4F7 : 0xFF111827; muted = dark ? 0xFFA3ABB9 : 0xFF5B6475;
    }

    /** Makes the layout the whole screen. */
    void install(LinearLayout layout) {
        root = layout;
        layout.setBackgroundColor(bg);
        // The whole tree is laid out right to left, so rows start at the right edge.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        getWindow().setStatusBarColor(bg);
        setContentView(layout);
    }

    /** Rebuilds the whole screen for the current account and tab. */
    void render() {
        palette();
        JSONObject user = app.user();
        // refreshUid is 0 while signed out.
        app.refreshUid = user == null ? 0 : user.optLong("id");
        // Clearing these makes the in-place updaters such as updateSendControl and updateLatest
        // return early unless the chat tab is rebuilt below.
        composer = null; chatScroll = null; body = null; messageViews.clear();
        if (user == null) AuthUi.render(this);
        else if (user.optBoolean("phone_required") && user.optString("phone").isEmpty()) { authMode = "phone"; AuthUi.render(this); }
        else {
            LinearLayout frame = col(); install(frame);
            // A height of 0 with weight 1 gives body all the space left above the tab bar.
            body = col(); frame.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            if (tab == 0) chat(); else if (tab == 2) plans(); else account();
            frame.addView(tabs(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        errors.sync();
    }

    LinearLayout tabs() {
        LinearLayout bar = row(); bar.setBackgroundColor(surface); pad(bar, 8, 6);
        // The ids must match the choices in render(): 0 is chat, 2 is plans and 3 is account.
        String[] labels = {"گفتگو", "پلن‌ها", "حساب"}; int[] ids = {0, 2, 3};
        for (int i = 0; i < labels.length; i++) {
            int target = ids[i];
            TextView item = text(labels[i], 14, tab == target ? accent : muted); center(item); item.setMinHeight(dp(48));
            // Tapping the current tab does nothing. Otherwise the draft is captured before
            // render() throws away the composer.
            item.setOnClickListener(v -> { if (tab == target) return; capture(); tab = target; render(); });
            bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return bar;
    }

    // ---- message tools ----

    static final int DICTATION = 204;

    /** Asks the device's speech recognition for the words of a message. */
    void dictate() {
        // Dictation proceeds only when no request is running and AccessUi.require allows the
        // dictation feature.
        if (app.busy || !AccessUi.require(this, "dictation")) return;
        // The draft is saved first, because the recogniser takes over the screen and the result
        // arrives later through chatResult.
        capture();
        // The free-form model is asked for Persian (fa-IR), and the result comes back under
        // request code DICTATION.
        Intent speak = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR").putExtra(RecognizerIntent.EXTRA_PROMPT, "پیام خود را بگویید");
        try { startActivityForResult(speak, DICTATION); } catch (ActivityNotFoundException e) { toast("تشخیص گفتار روی این گوشی در دسترس نیست."); }
    }

    /** The recognised words join the draft after what is already typed. */
    void dictated(int resultCode, Intent data) {
        ArrayList<String> results = resultCode == RESULT_OK && data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        // Only the first, best-ranked result is used. A null or empty result list, or a cancelled
        // recognition, leaves the draft unchanged.
        String spoken = results == null || results.isEmpty() || results.get(0) == null ? "" : results.get(0).trim();
        if (spoken.isEmpty()) return;
        capture();
        // A draft "a" with spoken "b" becomes "a b". A draft ending in a space or newline, or an
        // empty draft, gets the words appended with no extra space.
        app.draft = app.draft.isEmpty() || app.draft.endsWith(" ") || app.draft.endsWith("\n") ? app.draft + spoken : app.draft + " " + spoken;
        // The cursor goes to the end, so typing continues after the dictated words.
        if (composer != null) { composer.setText(app.draft); composer.setSelection(composer.length()); }
    }

    // ---- sign-in ----

    /** Shows the sign-in screen in this mode (login, register, forgot_password, a phone-login mode). */
    void auth(String mode) { authMode = mode; app.error = ""; render(); }

    /**
     * While the sign-in screen is up it follows every change of the state: busy while a request
     * runs, then the mode the answer set, or the signed-in screen.
     */
    void authChanged() { if (body == null) render(); }

    /** Asks the site for a Google sign-in address and its verifier, keeps the verifier and opens the address. */
    void googleAuth() {
        // The busy check keeps a second request from starting while one runs, here and in the
        // other request starters.
        if (app.busy) return;
        hideKeyboard();
        // The work step posts google_start, and the callback keeps the verifier for checkGoogle
        // and opens the returned address in a browser.
        app.execute("در حال آماده‌سازی ورود با گوگل…", () -> app.post(j("action", "google_start")), r -> {
            app.googleVerifier = r.optString("verifier");
            external(r.optString("url"));
        });
    }

    /** Asks the site whether the pending Google sign-in finished; signed in when it did. */
    void checkGoogle() {
        String verifier = app.googleVerifier;
        // Without a stored verifier there is no pending Google sign-in to ask about.
        if (app.busy || verifier.isEmpty()) return;
        app.execute("در حال بررسی ورود با گوگل…", () -> {
            JSONObject r = app.post(j("action", "google_check", "verifier", verifier));
            // refreshNow runs inside the work step, so the signed-in state is already loaded when
            // the callback runs.
            if (r.optBoolean("signed_in")) app.refreshNow();
            return r;
        }, r -> {
            if (!r.optBoolean("signed_in")) { toast("ورود در مرورگر هنوز تأیید نشده است."); return; }
            // The verifier is cleared only if it is still the one checked, so a newer sign-in
            // started in the meantime keeps its own.
            if (app.googleVerifier.equals(verifier)) app.googleVerifier = "";
            reauth = false; authMode = "login"; tab = 0;
        });
    }

    /** Signs out on the site, then shows the signed-out screen; the account area's log-out calls it. */
    void logout() {
        if (app.busy) return;
        // The state is refreshed after logout, so render() finds no user and shows the sign-in
        // screen.
        app.execute("در حال خروج…", () -> { app.post(j("action", "logout")); return app.refreshNow(); }, r -> {
            // The typed password and code are dropped so they are not shown to the next user.
            authMode = "login"; authPassword = ""; authCode = ""; tab = 0;
        });
    }

    // ---- chat ----

    static final int PICK_FILES = 201, PICK_PHOTOS = 202, CAMERA = 203;
    TextView chatTitle, latestButton, stageView, streamView;
    LinearLayout messagesBox, progressBox, composerExtras, toolBar;
    FrameLayout sendHolder;
    String shownChat = "", shownExtras = "", sendMode = "";

    /** The chat tab: header, the message list in chatScroll, the composer. */
    void chat() {
        // Every time the chat is built, this activity registers as the chooser that TimesApp calls
        // when a message could mean several files.
        app.referenceChooser = this::chooseReference;
        // This runs while messagesBox still points at the previous list, so that list's web views
        // are destroyed before it is discarded.
        dropRichViews();
        LinearLayout screen = col();
        body.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout header = row(); pad(header, 6, 2); header.setBackgroundColor(surface);
        header.addView(icon("menu", "منو", () -> WorkspaceUi.navigation(this)), lp(48, 48));
        chatTitle = bold("", 16); chatTitle.setMaxLines(1); chatTitle.setEllipsize(TextUtils.TruncateAt.END); pad(chatTitle, 8, 0);
        header.addView(chatTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(icon("search", "جستجو در گفتگو", () -> ChatTools.search(this)), lp(48, 48));
        add(screen, header);
        FrameLayout stack = new FrameLayout(this);
        // This constructor ties the scroll view to followLatest and updateLatest.
        chatScroll = new LatestScroll(this);
        LinearLayout list = col(); pad(list, 14, 10);
        messagesBox = col(); progressBox = col();
        add(list, messagesBox); add(list, progressBox);
        chatScroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stack.addView(chatScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The button overlays the bottom of the list and stays hidden until updateLatest shows it.
        latestButton = button("↓ آخرین پیام", false, () -> chatScroll.latest());
        latestButton.setVisibility(View.GONE);
        stack.addView(latestButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        screen.addView(stack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        quotaHost(screen);
        composerArea(screen);
        // Resetting the cache keys forces updateSendControl to fill every part of the freshly
        // built views.
        shownChat = ""; shownExtras = ""; sendMode = "";
        updateSendControl();
    }

    /** The quota holder (tag quota-host) above the composer; QuotaNotice fills it. */
    void quotaHost(LinearLayout screen) {
        // The tag lets QuotaNotice find this holder, and it is added before the composer so it
        // sits above it.
        LinearLayout host = col(); host.setTag("quota-host"); pad(host, 10, 0);
        add(screen, host);
        QuotaNotice.showOnce(this);
    }

    /** The assistant message's inline ad, in a holder tagged native-inline-ad that ad eligibility shows or hides. */
    void adSlot(LinearLayout box, JSONObject message) {
        LinearLayout holder = col(); holder.setTag("native-inline-ad");
        // AdsUi.inline may add nothing, and then the empty holder is never attached.
        AdsUi.inline(this, holder, message.optLong("id"));
        if (holder.getChildCount() == 0) return;
        // The width comes from AdLayoutPolicy, given the screen width in pixels and 728 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AdLayoutPolicy.width(getResources().getDisplayMetrics().widthPixels, dp(728)), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(holder, params);
        refreshUi.syncAds(holder);
    }

    /** The dictation control (tag dictation-control), enabled while the account may dictate. */
    void dictationControl(LinearLayout bar) {
        View mic = icon("mic", "گفتن پیام", this::dictate);
        mic.setTag("dictation-control");
        // The initial enabled state follows app.allowed, and dictate() checks access again when
        // tapped.
        mic.setEnabled(app.allowed("dictation"));
        bar.addView(mic, lp(48, 48));
    }

    void composerArea(LinearLayout screen) {
        LinearLayout area = col(); pad(area, 10, 6); area.setBackgroundColor(surface);
        composerExtras = col(); add(area, composerExtras);
        HorizontalScrollView tools = new HorizontalScrollView(this); tools.setHorizontalScrollBarEnabled(false);
        // tools() fills toolBar, so toolBar must be assigned before it is called.
        toolBar = row(); tools.addView(toolBar); add(area, tools); tools();
        LinearLayout bar = row();
        // The draft is captured before the menu opens, because its actions may rebuild or leave
        // the screen.
        View attach = icon("plus", "پیوست و ابزارها", () -> { capture(); AttachmentMenu.open(this); });
        attach.setTag("attachment-control");
        bar.addView(attach, lp(48, 48));
        composer = field("پیام خود را بنویسید…", false);
        composer.setContentDescription("متن پیام"); composer.setSingleLine(false); composer.setMaxLines(6);
        // The composer starts from the saved draft and is disabled when the account may not chat.
        composer.setText(app.draft); composer.setEnabled(app.allowed("chat"));
        // Each edit saves the draft and re-checks the send control, so typing text switches a
        // resume control back to send.
        composer.addTextChangedListener(watcher(() -> { capture(); sendControl(); }));
        bar.addView(composer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dictationControl(bar);
        sendHolder = new FrameLayout(this);
        bar.addView(sendHolder, lp(48, 48));
        add(area, bar);
        add(screen, area);
    }

    /** The tool toggles: web, image, analysis and deep research. */
    void tools() {
        toolBar.removeAllViews();
        String[][] tools = {{"web", "جست‌وجوی وب"}, {"image", "ساخت تصویر"}, {"analysis", "تحلیل"}, {"deep", "تحقیق عمیق"}};
        // The flags must stay in the same order as the tools array above.
        boolean[] on = {app.web, app.image, app.analysis, app.deep};
        for (int i = 0; i < tools.length; i++) {
            String key = tools[i][0];
            TextView chip = text(tools[i][1], 13, on[i] ? 0xFFFFFFFF : ink);
            pad(chip, 12, 6); chip.setBackground(shape(on[i] ? accent : soft, 14, on[i] ? 0 : line)); chip.setSelected(on[i]);
            UiPolish.buttonRole(chip);
            chip.setOnClickListener(v -> toggle(key));
            LinearLayout.LayoutParams params = lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.leftMargin = dp(6);
            toolBar.addView(chip, params);
        }
    }

    void toggle(String key) {
        // Any key other than web, image or analysis is treated as deep.
        boolean on = key.equals("web") ? app.web : key.equals("image") ? app.image : key.equals("analysis") ? app.analysis : app.deep;
        // Turning a tool on needs AccessUi.require to pass, while turning it off is always
        // allowed.
        if (!on && !AccessUi.require(this, key)) return;
        if (key.equals("web")) app.web = !on; else if (key.equals("image")) app.image = !on; else if (key.equals("analysis")) app.analysis = !on; else app.deep = !on;
        // The chips are rebuilt because their colours and selected state are fixed when they are
        // created.
        tools();
    }

    /** The four rows of the attachment menu: camera, photos, file and the deep research toggle. */
    String[] toolLabels() { return new String[] {"دوربین", "عکس‌ها", "فایل", "تحقیق عمیق"}; }

    void sendDraft() {
        capture();
        // When the quota blocks, nothing is sent and the draft stays in the composer.
        if (quotaBlocked()) return;
        // Sending puts the list back into following, so the new message and its answer stay in
        // view.
        followLatest = true;
        app.send();
        // The composer is cleared only when app.send emptied the draft, so text stays if the send
        // did not take it.
        if (app.draft.isEmpty() && composer != null) composer.setText("");
    }

    /** Brings the chat screen up to date in place: messages, progress, banners, chips and the send control. */
    void updateSendControl() {
        // Both views exist only while the chat tab is shown, so this is a no-op on other tabs and
        // the sign-in screen.
        if (sendHolder == null || composer == null) return;
        showMessages();
        progress();
        extras();
        // The composer is not touched while busy. When idle, a draft changed elsewhere, for
        // example by sending or dictation, is copied in, and the watcher then writes the same text
        // back to app.draft.
        if (!app.busy && !composer.getText().toString().equals(app.draft)) composer.setText(app.draft);
        sendControl();
    }

    /** Send; pause while a request runs; resume when the conversation holds a paused request and nothing new is typed. */
    void sendControl() {
        if (sendHolder == null) return;
        JSONObject c = app.findConversation(app.conversation);
        // Busy with no active request id counts as not running, so other busy work still shows the
        // send control, not pause.
        boolean running = app.busy && !app.activeRequestId.isEmpty();
        // Resume is offered only when the conversation has a paused request and nothing new has
        // been typed or attached.
        boolean resume = !app.busy && c != null && c.optJSONObject("paused_request") != null && app.draft.trim().isEmpty() && app.attachments.isEmpty();
        String mode = running ? "pause" : resume ? "resume" : "send";
        // The existing control is kept when the mode is unchanged, so keystrokes do not recreate
        // it.
        if (mode.equals(sendMode)) return;
        sendMode = mode;
        sendHolder.removeAllViews();
        View control = running ? icon("stop", "توقف پاسخ", () -> ChatFlow.pause(app))
            : resume ? icon("refresh", "ادامهٔ پاسخ", () -> { followLatest = true; ChatFlow.send(app, true); })
            : icon("send", "ارسال پیام", this::sendDraft);
        // The tag lets other code find the send control whichever of the three forms is shown.
        control.setTag("send-control");
        sendHolder.addView(control, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Rebuilds the message list when the conversation changed (while a request runs, only when it starts or stops). */
    void showMessages() {
        JSONObject c = app.findConversation(app.conversation);
        // While busy the key is only "id:true:", so streamed updates do not rebuild the list. When
        // idle it adds the hash of the conversation's JSON, so any change to its messages or title
        // rebuilds it.
        String key = app.conversation + ":" + app.busy + ":" + (app.busy || c == null ? "" : c.toString().hashCode());
        if (key.equals(shownChat)) return;
        shownChat = key;
        // The old web views are destroyed while they are still inside messagesBox, because
        // dropRichViews finds them by walking up to it.
        dropRichViews();
        messagesBox.removeAllViews(); messageViews.clear();
        chatTitle.setText(c == null ? "گفتگوی جدید" : c.optString("title", "گفتگوی جدید"));
        JSONArray messages = c == null ? null : c.optJSONArray("messages");
        // A missing or empty conversation shows the starter suggestions instead of messages.
        if (messages == null || messages.length() == 0) { starters(); return; }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            View view = message(m);
            // optLong gives 0 for a message without an id, so such messages share one entry.
            messageViews.put(m.optLong("id"), view);
            LinearLayout.LayoutParams params = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(12);
            messagesBox.addView(view, params);
        }
    }

    void starters() {
        LinearLayout box = col(); pad(box, 4, 18);
        add(box, center(bold("از چه چیزی شروع کنیم؟", 20)));
        add(box, center(text("بپرسید، فایل بفرستید یا از دستیارها کمک بگیرید.", 14, muted)));
        ChatTools.assistantStarters(this, box);
        photoStudio.entry(box);
        add(messagesBox, box);
    }

    View message(JSONObject m) {
        boolean user = "user".equals(m.optString("role"));
        // User messages get bubble padding and a soft background, while assistant messages sit
        // almost flush.
        LinearLayout box = col(); pad(box, user ? 14 : 4, user ? 10 : 4);
        if (user) box.setBackground(shape(soft, 18, 0));
        long reply = m.optLong("reply_to");
        // A reply_to of 0 means the message is not a reply. A reply whose target is no longer in
        // the conversation shows no quote.
        JSONObject target = reply == 0 ? null : app.message(app.findConversation(app.conversation), reply);
        if (target != null) add(box, text("↩ " + snippet(target.optString("text")), 12, muted));
        SentImage.add(this, box, m);
        String text = m.optString("text");
        // Rich content is only used for assistant messages that RichContent.needed accepts, and
        // everything else gets a Markdown text view.
        if (!user && RichContent.needed(text)) RichContent.add(this, box, text, m);
        else if (!text.isEmpty()) {
            TextView view = text("", 15, ink);
            // LinkMovementMethod makes the link spans produced by markdown and AnswerMedia.links
            // respond to taps.
            view.setText(AnswerMedia.links(this, markdown(text), m));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            add(box, view);
        }
        if (m.optBoolean("failed")) {
            add(box, text("ارسال نشد.", 12, 0xFFDC2626));
            // The retry button is left out while busy and checks busy again when tapped, since a
            // request may have started in between.
            if (!app.busy) add(box, button("تلاش مجدد", false, () -> { if (!app.busy) ChatTools.resend(this, m, null); }));
        }
        if ("paused".equals(m.optString("status"))) add(box, text("پاسخ متوقف شد.", 12, muted));
        AnswerMedia.add(this, box, m);
        if (!user) SourceLinks.add(this, box, m);
        ChatTools.assets(this, box, m);
        ClarificationUi.add(this, box, m);
        ChatTools.messageActions(this, box, m);
        // Inline ads are only placed under assistant messages.
        if (!user) adSlot(box, m);
        // Returning true consumes the long press, so it does not also act as a click.
        box.setOnLongClickListener(v -> { ChatTools.messageMenu(this, m, v); return true; });
        return box;
    }

    /**
     * A 100-character text becomes its first 80 characters plus an ellipsis, and texts of 80 or
     * fewer are returned unchanged.
     */
    String snippet(String text) { return text.length() > 80 ? text.substring(0, 80) + "…" : text; }

    /** While a request runs: the pending text, the stage and the streamed answer. */
    void progress() {
        boolean running = app.busy && !app.activeRequestId.isEmpty();
        // Once idle, the progress views are removed and stageView is set to null, so the next
        // request builds them again.
        if (!running) { progressBox.removeAllViews(); stageView = null; streamView = null; return; }
        // The progress block is built once per request, and later calls only refresh its two texts
        // below.
        if (stageView == null) {
            JSONObject c = app.findConversation(app.conversation);
            JSONArray messages = c == null ? null : c.optJSONArray("messages");
            JSONObject last = messages == null || messages.length() == 0 ? null : messages.optJSONObject(messages.length() - 1);
            // The text being answered, unless it is the user message just above.
            if (last == null || !"user".equals(last.optString("role")) || !app.pendingText.equals(last.optString("text")))
                add(progressBox, text(snippet(app.pendingText), 12, muted));
            LinearLayout row = row();
            row.addView(rotatingLogo(24));
            stageView = text("", 13, muted); pad(stageView, 8, 0);
            row.addView(stageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            add(progressBox, row);
            streamView = text("", 15, ink);
            add(progressBox, streamView);
        }
        // The stage and the streamed text are refreshed on every call, and the stream is rendered
        // as Markdown.
        stageView.setText(app.stage);
        streamView.setText(markdown(app.streamText));
    }

    /** The reply and workbench banners and the attachment chips. */
    void extras() {
        // The key combines the reply id, the hash of the workbench selection and the attachment
        // file ids, so any change to one of them rebuilds the banners.
        String key = app.replyTo + ":" + app.workbenchSelection.hashCode() + ":" + app.fileIds(new ArrayList<>(app.attachments));
        if (key.equals(shownExtras)) return;
        shownExtras = key;
        composerExtras.removeAllViews();
        JSONObject reply = app.replyTo == 0 ? null : app.message(app.findConversation(app.conversation), app.replyTo);
        // Cancelling the reply sets replyTo to 0, and the banner's close handler then redraws.
        if (reply != null) banner("پاسخ به: " + snippet(reply.optString("text")), "لغو پاسخ", () -> app.replyTo = 0);
        if (!app.workbenchSelection.isEmpty()) banner("بخش انتخاب‌شده از میز کار: " + snippet(app.workbenchSelection), "لغو انتخاب میز کار", () -> app.workbenchSelection = "");
        // The loop runs over a copy, because each banner's close action removes its file from
        // app.attachments.
        for (TimesApp.Attachment file : new ArrayList<>(app.attachments))
            banner("📎 " + file.name, "حذف پیوست " + file.name, () -> app.attachments.remove(file));
    }

    void banner(String label, String close, Runnable clear) {
        LinearLayout row = row(); pad(row, 10, 0); row.setBackground(shape(soft, 12, 0));
        TextView text = text(label, 13, ink); text.setMaxLines(2);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Close taps are ignored while busy. Otherwise the clear action changes the extras key, so
        // updateSendControl rebuilds the banners.
        row.addView(actionIcon("close", close, () -> { if (app.busy) return; clear.run(); updateSendControl(); }), lp(40, 40));
        LinearLayout.LayoutParams params = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(6);
        composerExtras.addView(row, params);
    }

    /** Removes the message list's web views from richViews. */
    void dropRichViews() {
        // A copy is walked because matches are removed from richViews during the loop. Web views
        // outside messagesBox, for example in dialogs, are kept.
        for (View view : new ArrayList<>(richViews))
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
                if (parent == messagesBox) { richViews.remove(view); ((WebView) view).destroy(); break; }
    }

    /** Shows "to the latest message" while the list does not follow the newest message. */
    void updateLatest() {
        if (chatScroll == null || latestButton == null) return;
        // With density 2.75 the margin is 66 px. With bottom() at 1400 the button shows only when
        // not following and scrollY is below 1334.
        int visibility = !followLatest && chatScroll.getScrollY() < chatScroll.bottom() - dp(24) ? View.VISIBLE : View.GONE;
        // Visibility is only set when it changes, which avoids a relayout on every frame, since
        // this runs from LatestScroll before each draw.
        if (latestButton.getVisibility() != visibility) latestButton.setVisibility(visibility);
    }

    /** Asks which file the message means; runs on the worker thread, which waits for the choice. */
    String chooseReference(JSONArray assets) throws Exception {
        // The names and ids arrays are index-aligned, so a tapped name maps to the id at the same
        // index.
        String[] names = new String[assets.length()], ids = new String[assets.length()];
        for (int i = 0; i < names.length; i++) { names[i] = assets.getJSONObject(i).optString("name"); ids[i] = assets.getJSONObject(i).optString("id"); }
        // A one-element array lets the dialog's lambda hand the chosen id back to this thread.
        String[] chosen = {""};
        CountDownLatch done = new CountDownLatch(1);
        // The dialog is built on the main thread through app.main while this thread waits. Calling
        // this method from the main thread would block it forever.
        app.main.post(() -> {
            // If the activity is already destroyed, the wait is released at once and the result is
            // "".
            if (isDestroyed()) { done.countDown(); return; }
            AlertDialog dialog = new AlertDialog.Builder(dialogContext()).setTitle("منظورتان کدام فایل است؟")
                .setItems(names, (d, index) -> chosen[0] = ids[index]).create();
            // Every close, with or without a pick, releases the latch exactly once.
            dialog.setOnDismissListener(d -> done.countDown());
            dialog.show();
        });
        done.await();
        return chosen[0];
    }

    void pick() {
        // Several files may be picked, and they come back to chatResult under PICK_FILES.
        if (app.busy || !AccessUi.require(this, "upload_file")) return;
        open(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_FILES);
    }

    void photos() {
        if (app.busy || !AccessUi.require(this, "upload_image")) return;
        open(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_PHOTOS);
    }

    void camera() {
        if (app.busy || !AccessUi.require(this, "upload_image")) return;
        // Any failure, including one thrown by cameraIntent, removes the file that may have been
        // created.
        try { startActivityForResult(cameraIntent(), CAMERA); }
        catch (Exception e) { cleanupCamera(); toast("دوربین در دسترس نیست."); }
    }

    void open(Intent intent, int code) {
        try { startActivityForResult(intent, code); } catch (ActivityNotFoundException e) { toast("انتخابگر فایل روی گوشی موجود نیست."); }
    }

    /** A capture intent writing into a new file of CameraProvider, kept in cameraUri. */
    Intent cameraIntent() {
        // IOException is wrapped as an unchecked exception so camera()'s catch handles it too.
        try { cameraUri = CameraProvider.create(this); } catch (IOException e) { throw new IllegalStateException(e.getMessage(), e); }
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the URI so that the read and write grant flags apply to it when the
        // camera app opens it.
        capture.setClipData(ClipData.newRawUri("", cameraUri));
        return capture;
    }

    void cleanupCamera() {
        Uri uri = cameraUri;
        // The field is cleared before deleting, so a second call finds nothing and does not delete
        // twice.
        cameraUri = null;
        if (uri != null) try { CameraProvider.resolve(this, uri).delete(); } catch (Exception ignored) { }
    }

    /** The chat's own activity results: picked files, photos, the camera and dictation. */
    void chatResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DICTATION) { dictated(resultCode, data); return; }
        if (requestCode != PICK_FILES && requestCode != PICK_PHOTOS && requestCode != CAMERA) return;
        boolean fromCamera = requestCode == CAMERA;
        ArrayList<Uri> uris = new ArrayList<>();
        // For the camera, the file at cameraUri is used because the photo was written there. For
        // pickers, ClipData holds multiple selections and getData holds a single one.
        if (resultCode == RESULT_OK && fromCamera && cameraUri != null) uris.add(cameraUri);
        else if (resultCode == RESULT_OK && data != null && data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (resultCode == RESULT_OK && data != null && data.getData() != null) uris.add(data.getData());
        // A cancelled or empty pick ends here, and for the camera the unused file is deleted.
        if (uris.isEmpty()) { if (fromCamera) cleanupCamera(); return; }
        app.execute("در حال آماده‌کردن پیوست…", () -> {
            // The finally block deletes the camera file after it has been read, whether reading
            // and validation succeed or throw.
            try {
                ArrayList<TimesApp.Attachment> picked = new ArrayList<>();
                for (Uri uri : uris) picked.add(read(uri, fromCamera));
                // Validation sees the existing attachments plus the new ones, so limits apply to
                // the total. If it throws, none of the picked files are added.
                ArrayList<TimesApp.Attachment> all = new ArrayList<>(app.attachments);
                all.addAll(picked);
                app.validateFiles(all);
                app.addFiles(picked);
            } finally { if (fromCamera) cleanupCamera(); }
            // The callback ignores this empty result and redraws so the new attachment chips
            // appear.
            return new JSONObject();
        }, result -> updateSendControl());
    }

    /** Reads a picked file, no larger than the file policy allows. */
    TimesApp.Attachment read(Uri uri, boolean fromCamera) throws Exception {
        String name = fromCamera ? "camera-" + TimesApp.nextId() + ".jpg" : null;
        if (name == null) try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) { }
        // When the query gives no name, the last URI path segment is used, and "file" when there
        // is none.
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
        String mime = fromCamera ? "image/jpeg" : getContentResolver().getType(uri);
        // The type falls back from the resolver to a guess from the file name, and then to
        // application/octet-stream.
        if (mime == null) mime = URLConnection.guessContentTypeFromName(name);
        if (mime == null) mime = "application/octet-stream";
        // The default is 8, giving a read limit of 8 × 1024 × 1024 = 8388608 bytes.
        int megabytes = app.filePolicyInt("max_file_mb", 8);
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("فایل خوانده نشد.");
            return new TimesApp.Attachment(name, mime, TimesApp.readLimited(input, megabytes * 1024 * 1024));
        } catch (IOException e) {
            // Every IOException, including a null stream or going over the limit, is reported with
            // one message naming the file and the megabyte limit.
            throw new IOException("فایل «" + name + "» بزرگ‌تر از " + megabytes + " مگابایت است یا خوانده نشد.");
        }
    }

    // ---- ads and quota ----

    /** While the free message quota is used up, sending is refused with its message. */
    boolean quotaBlocked() {
        JSONObject quota = app.state.optJSONObject("advertising_status");
        if (!ChatQuota.blocked(quota)) return false;
        // The error is set and app.changed() notifies the listeners, so the notice appears through
        // the usual redraw.
        app.error = ChatQuota.message(quota);
        app.changed();
        return true;
    }

    // ---- workspace ----

    /** A history row's options: rename, pin or unpin, move to a project, delete after a confirmation. */
    void conversationOptions(JSONObject conversation, Dialog dialog) {
        boolean pinned = conversation.optBoolean("pinned");
        String[] items = {"تغییر نام", pinned ? "برداشتن سنجاق" : "سنجاق کردن", "انتقال به پروژه", "حذف گفتگو"};
        new AlertDialog.Builder(dialogContext()).setTitle(conversation.optString("title", "گفتگو")).setItems(items, (d, which) -> {
            // which is the index into items: 0 renames, 1 toggles the pin, 2 moves to a project,
            // and anything else deletes.
            if (which == 0) renameConversation(conversation, dialog);
            else if (which == 1) { try { conversation.put("pinned", !pinned); } catch (JSONException e) { return; } conversationsChanged(conversation, dialog); }
            else if (which == 2) ChatTools.assignProject(this, conversation);
            else deleteConversation(conversation, dialog);
        }).setNegativeButton("انصراف", null).show();
    }

    /** An empty title keeps the dialog open with a field error. */
    void renameConversation(JSONObject conversation, Dialog list) {
        LinearLayout form = col(); pad(form, 18, 12);
        EditText title = field("عنوان گفتگو", false); title.setText(conversation.optString("title"));
        add(form, title);
        AlertDialog rename = new AlertDialog.Builder(dialogContext()).setTitle("تغییر نام گفتگو").setView(form).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
        // The positive button's click is replaced after the dialog is shown, because AlertDialog's
        // own handler would close the dialog even for an empty title.
        rename.setOnShowListener(d -> rename.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = title.getText().toString().trim();
            if (value.isEmpty()) { title.setError("عنوان را وارد کنید."); return; }
            try { conversation.put("title", value); } catch (JSONException e) { return; }
            rename.dismiss();
            conversationsChanged(conversation, list);
        }));
        rename.show();
    }

    /** Deleting the open conversation leaves the chat on a new one. Nothing happens while a reply is on its way. */
    void deleteConversation(JSONObject conversation, Dialog list) {
        if (app.busy) { toast("تا پایان پاسخ صبر کنید."); return; }
        new AlertDialog.Builder(dialogContext()).setTitle("گفتگو حذف شود؟").setMessage(conversation.optString("title")).setPositiveButton("حذف", (d, w) -> {
            JSONArray all = app.array("conversations"), kept = new JSONArray();
            // Identity, not id, decides what is dropped, so only this exact object leaves the
            // list.
            for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i) != conversation) kept.put(all.opt(i));
            try { app.state.put("conversations", kept); } catch (JSONException e) { return; }
            // Its answers' images go with it; its files stay in the files panel.
            JSONArray messages = conversation.optJSONArray("messages");
            // The vault key private_image_<message id> is removed for each message of the
            // conversation.
            for (int i = 0; messages != null && i < messages.length(); i++) if (messages.optJSONObject(i) != null) app.vault.remove("private_image_" + messages.optJSONObject(i).optLong("id"));
            boolean open = conversation.optLong("id") == app.conversation;
            // The draft is captured before switching to 0, which leaves the chat on a new
            // conversation.
            if (open) { capture(); app.switchConversation(0L); }
            conversationsChanged(conversation, list);
            // The screen is rebuilt after conversationsChanged, because it rebuilds only when the
            // deleted id still equals app.conversation, and the switch has changed that.
            if (open) render();
        }).setNegativeButton("انصراف", null).show();
    }

    /** Saves the conversations, reloads the history list while it is open and redraws the open conversation. */
    void conversationsChanged(JSONObject conversation, Dialog list) {
        app.saveLocal();
        // The history list is reloaded only while its dialog is still showing.
        if (historyAdapter != null && list.isShowing()) historyAdapter.reload();
        // The open conversation is redrawn so a new title or pin shows at once, and the draft is
        // captured first.
        if (conversation.optLong("id") == app.conversation) { capture(); render(); }
    }

    /** The open conversation as a Markdown file, saved where the user picks. */
    void exportConversation() {
        JSONObject conversation = app.findConversation(app.conversation);
        if (conversation == null) { toast("ابتدا یک گفتگو را باز کنید."); return; }
        // A title "T" with one user message "hi" gives "# T\n\n## شما\n\nhi\n".
        StringBuilder out = new StringBuilder("# ").append(conversation.optString("title", "گفتگو")).append('\n');
        JSONArray messages = conversation.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            // Messages with blank text, such as image-only answers, are left out of the export.
            if (message == null || message.optString("text").trim().isEmpty()) continue;
            out.append("\n## ").append("user".equals(message.optString("role")) ? "شما" : "دستیار").append("\n\n").append(message.optString("text").trim()).append('\n');
        }
        // The file is named after the conversation id, for example RenroVel-chat-12.md, and
        // encoded as UTF-8.
        ChatTools.download(this, out.toString().getBytes(StandardCharsets.UTF_8), "RenroVel-chat-" + conversation.optLong("id") + ".md", "text/markdown");
    }

    // ---- account ----

    /** Tab 2: the site's products; each is bought only while its sale is open. */
    void plans() {
        LinearLayout page = page("پلن‌ها");
        add(page, text("بستهٔ مناسب را انتخاب کن؛ پرداخت در درگاه سایت انجام می‌شود.", 13, muted));
        JSONArray products = app.array("products");
        // count only includes real product objects, so a list holding only nulls still shows the
        // no-sales text.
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
            // The result sets both the button's label and whether AccessUi.gate lets it act.
            boolean open = AccessUi.purchase(app, product);
            TextView buy = button(open ? "خرید " + product.optString("name") : "فروش " + product.optString("name") + " بسته است", true, () -> buy(product));
            // The content description repeats the label, so screen readers also say whether the
            // sale is closed.
            buy.setContentDescription(buy.getText());
            AccessUi.gate(buy, open);
            add(card, buy);
            add(page, card);
        }
        if (count == 0) { gap(page, 12); add(page, text(DistributionPolicy.NO_SALES, 14, muted)); }
    }

    /** Creates the order with the site, then opens its payment address. */
    void buy(JSONObject product) {
        // The sale is checked again at tap time, since it may have closed after the page was
        // drawn.
        if (!AccessUi.purchase(app, product)) { toast("فروش این بسته فعلاً بسته است."); return; }
        if (app.busy) return;
        app.execute("در حال ثبت سفارش…", () -> {
            // The state is refreshed after the order is created, so the account tab's order list
            // already includes it.
            JSONObject order = app.post(j("action", "order_create", "product_id", product.optLong("id")));
            // The callback opens the order's payment_url in an outside app.
            app.refreshNow();
            return order;
        }, order -> external(order.optString("payment_url")));
    }

    /** Tab 3: profile, the account's orders and the account's tools. */
    void account() {
        // render() only calls this when a user exists, so user is non-null here.
        JSONObject user = app.user();
        LinearLayout page = page("حساب کاربری");
        LinearLayout profile = card();
        add(profile, bold(user.optString("name"), 17));
        add(profile, text(user.optString("email"), 13, muted));
        if (!user.optString("phone").isEmpty()) add(profile, text(user.optString("phone"), 13, muted));
        add(page, profile);
        gap(page, 18);
        add(page, bold("سفارش‌ها", 17));
        JSONArray orders = app.array("orders");
        int count = 0;
        // The orders are walked from the end, so the last order in the array is shown first.
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) continue;
            count++;
            gap(page, 8);
            LinearLayout card = card();
            JSONObject plan = order.optJSONObject("plan");
            add(card, bold(plan == null ? "بسته" : plan.optString("name"), 15));
            // paid and unpaid get Persian labels, and any other status is shown as it is.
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
        // Each call adds one ScrollView to body, and page() is meant to be called once per tab
        // rebuild.
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = col(); pad(page, 18, 18);
        scroll.addView(page);
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        add(page, bold(title, 22)); gap(page, 10);
        return page;
    }

    /** Null: the new ticket form; else the ticket's messages with a reply form while it is not closed. */
    void ticket(JSONObject ticket) {
        // A null ticket opens the new-ticket form instead.
        if (ticket == null) { ticketForm(); return; }
        long id = ticket.optLong("id");
        LinearLayout panel = WorkspaceUi.panel(this, ticket.optString("subject"), false);
        String status = TicketUi.status(ticket);
        add(panel, text("#" + id + " · " + (status.equals("closed") ? "بسته شده" : status.equals("answered") ? "پاسخ داده شده" : "در حال بررسی"), 12, muted));
        JSONArray messages = ticket.optJSONArray("messages");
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
        // A closed ticket shows its messages without a reply form.
        if (status.equals("closed")) return;
        gap(panel, 14);
        EditText reply = field("پاسخ شما", false); reply.setSingleLine(false); reply.setMinLines(3);
        add(panel, reply); gap(panel, 10);
        add(panel, button("ارسال پاسخ", true, () -> {
            String value = reply.getText().toString().trim();
            if (value.isEmpty()) { toast("متن پاسخ را بنویسید."); return; }
            // After the reply is posted and the state refreshed, the ticket is found again by id
            // in the new state and shown. If it is missing, the ticket list opens.
            mutate("در حال ارسال پاسخ…", j("action", "ticket_reply", "id", id, "message", value), () -> {
                JSONArray tickets = app.array("tickets");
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
        RadioGroup categories = new RadioGroup(this);
        String[][] items = {{"technical", "مشکل فنی"}, {"billing", "پرداخت و سفارش"}, {"account", "حساب کاربری"}, {"other", "سایر"}};
        for (String[] item : items) {
            RadioButton option = new RadioButton(this);
            // A generated id is needed for RadioGroup.check, and the tag holds the category key
            // that is sent.
            option.setId(View.generateViewId()); option.setTag(item[0]); option.setText(item[1]);
            option.setTextColor(ink); option.setTypeface(font);
            categories.addView(option);
            // "other" starts checked, so getCheckedRadioButtonId always finds a button when the
            // ticket is submitted.
            if (item[0].equals("other")) categories.check(option.getId());
        }
        add(panel, categories); gap(panel, 14);
        add(panel, button("ثبت تیکت", true, () -> {
            String title = subject.getText().toString().trim(), text = message.getText().toString().trim();
            if (title.isEmpty() || text.isEmpty()) { toast("موضوع و متن تیکت را بنویسید."); return; }
            // The category sent is the checked button's tag key, not its Persian label.
            Object category = categories.findViewById(categories.getCheckedRadioButtonId()).getTag();
            mutate("در حال ثبت تیکت…", j("action", "ticket", "subject", title, "message", text, "category", category),
                    () -> { toast("تیکت ثبت شد."); TicketUi.open(this); });
        }));
    }

    /** Posts the body, refreshes the state, then runs done. */
    void mutate(String label, JSONObject body, Runnable done) {
        // The post and the refresh both run in the work step, so done() sees the updated state.
        app.execute(label, () -> {
            JSONObject result = app.post(body);
            app.refreshNow();
            return result;
        }, ignored -> { if (done != null) done.run(); });
    }

    // ---- library ----

    /** The prompt library: the atelier and the work prompts. */
    void promptLibrary() { PromptLibrary.open(this); }
}
