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

    String money(double amount) { throw new UnsupportedOperationException("issue 7"); }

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

    void auth(String mode) { throw new UnsupportedOperationException("issue 3"); }

    void googleAuth() { throw new UnsupportedOperationException("issue 3"); }

    void checkGoogle() { throw new UnsupportedOperationException("issue 3"); }

    /** Signs out on the site, then shows the signed-out screen; the account area's log-out calls it. */
    void logout() { throw new UnsupportedOperationException("issue 3"); }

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

    void plans() { throw new UnsupportedOperationException("issue 7"); }

    void account() { throw new UnsupportedOperationException("issue 7"); }

    void ticket(JSONObject ticket) { throw new UnsupportedOperationException("issue 7"); }

    /** Posts the body, refreshes the state, then runs done. */
    void mutate(String label, JSONObject body, Runnable done) { throw new UnsupportedOperationException("issue 7"); }

    // ---- library (issue 8) ----

    /** The prompt library: the atelier and the work prompts. */
    void promptLibrary() { PromptLibrary.open(this); }
}
