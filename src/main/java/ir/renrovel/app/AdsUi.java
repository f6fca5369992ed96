/*
 * Builds the activity's advertising views: a card shown when the free quota is used up, an ad card
 * placed under a message, and a rewarded-video dialog that resets short-term usage. Views are
 * built on the main thread with MainActivity helpers. Network work runs on the app's executors,
 * and results come back through the main handler. Before changing the UI or sending a request,
 * background work calls owner with the user id and accountEpoch captured when it started, so
 * results that arrive after an account switch or a finished activity are dropped. The reward flow
 * runs reward, then Reward.show, then progress reports, then finish.
 */
package ir.renrovel.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class AdsUi {
    /**
     * True only while the activity is alive and the signed-in user id and account epoch still
     * equal the values the caller captured earlier. If the user signs out or switches accounts in
     * between, the check fails and the caller discards its result.
     */
    static boolean owner(MainActivity a, long user, long epoch) {
        return !a.isFinishing() && !a.isDestroyed() && a.app.accountEpoch == epoch && a.app.user() != null && a.app.user().optLong("id") == user;
    }

    /**
     * Formats with a Persian locale, so the number is written in that locale's digits, for example
     * the cooldown hours in the quota card.
     */
    static String digits(long value) {
        return String.format(new Locale("fa"), "%d", value);
    }

    /**
     * Does nothing unless the current root holds a LinearLayout tagged "quota-host". Without a
     * root or such a host, no notice is shown.
     */
    static void refreshQuota(MainActivity a) {
        View host = a.root == null ? null : a.root.findViewWithTag("quota-host");
        if (host instanceof LinearLayout) {
            ((LinearLayout) host).removeAllViews();
            QuotaNotice.showOnce(a);
        }
    }

    /**
     * Adds a card to p only when QuotaPolicy.exhausted reports the advertising_status policy as
     * used up. Monthly and short-term caps are shown separately. Only the short-term cap gets the
     * reward button and the countdown, and a refresh button ends every card that is added.
     */
    static void quota(MainActivity a, LinearLayout p) {
        JSONObject policy = a.app.state.optJSONObject("advertising_status");
        if (!QuotaPolicy.exhausted(policy)) return;
        LinearLayout card = a.card();
        card.setTag("quota-card");
        a.add(card, a.bold("سهمیهٔ رایگان این بخش تمام شده است", 16));
        String labels = QuotaPolicy.labels(policy.optJSONArray("monthly_exhausted"));
        if (!labels.isEmpty()) {
            a.gap(card, 8); a.add(card, a.text("سقف ماهانهٔ " + labels + " پر شده است. دیدن ویدیو یا گذشت ۷ ساعت این سقف را پاک نمی‌کند.", 13, a.ink));
            long reset = policy.optLong("month_reset_at");
            if (reset > 0) {
                // month_reset_at is in epoch seconds, hence the multiplication by 1000 for Date.
                // The Asia/Tehran zone is set explicitly, so the time shown does not depend on the
                // device's zone.
                java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, new Locale("fa"));
                format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tehran")); a.add(card, a.text("بازنشانی ماهانه: " + format.format(new java.util.Date(reset * 1000L)), 12, a.muted));
            }
        }
        if (QuotaPolicy.shortCap(policy)) {
            a.gap(card, 8); a.add(card, a.text(QuotaPolicy.labels(policy.optJSONArray("short_exhausted")), 13, a.muted));
            boolean reward = QuotaPolicy.reward(policy);
            a.add(card, a.text((reward ? "با دیدن یک ویدیوی کامل مصرف کوتاه‌مدتت را ریست کن یا " : "برای بازنشانی مصرف کوتاه‌مدت، ") + digits(policy.optLong("cooldown_hours", 7L)) + " ساعت صبر کن.", 14, a.ink));
            if (reward) {
                // Starts disabled while app.busy, so a second server job is not begun. The tag
                // lets other code find the button.
                a.gap(card, 8); TextView reset = a.button("دیدن ویدیو و ریست مصرف", true, () -> reward(a));
                reset.setTag("quota-reward"); reset.setEnabled(!a.app.busy); a.add(card, reset);
            }
            // now prefers the server's clock from the policy and falls back to the device clock.
            // The elapsedRealtime base lets the countdown advance on monotonic time, so changing
            // the device clock does not shift it.
            long reset = policy.optLong("reset_at"), now = policy.optLong("now", System.currentTimeMillis() / 1000L), base = SystemClock.elapsedRealtime();
            // The Runnable posts itself again every second and stops for good once the timer view
            // is no longer attached.
            if (reset > 0) { TextView timer = a.text("", 13, a.muted); a.add(card, timer); timer.post(new Runnable() {
                boolean done = false;
                @Override public void run() {
                    if (!timer.isAttachedToWindow()) return;
                    // Example: reset 10000, now 6400 and 100 s elapsed since base give 10000 -
                    // 6400 - 100 = 3500, shown as 00:58:20. Math.max keeps the value at zero once
                    // the reset time has passed.
                    long remaining = Math.max(0L, reset - now - ((SystemClock.elapsedRealtime() - base) / 1000L));
                    timer.setText(String.format(new Locale("fa"), "زمان باقی‌مانده: %02d:%02d:%02d", remaining / 3600L, remaining % 3600L / 60L, remaining % 60L));
                    // At zero it refreshes once, and only when the app is not busy and the
                    // activity is in the foreground. The done flag prevents a repeat, and polling
                    // ends after the refresh. While busy or in the background it keeps polling
                    // each second.
                    if (remaining == 0 && !done && !a.app.busy && a.foreground) { done = true; a.capture(); a.app.refresh(); } else timer.postDelayed(this, 1000L);
                }
            });
            }
        }
        a.gap(card, 8); a.add(card, a.button("تازه‌سازی وضعیت سهمیه", false, () -> { a.capture(); a.app.refresh(); }));
        a.add(p, card); a.gap(p, 12);
    }

    /**
     * User and epoch are read on the calling thread, so the owner check inside drops the report if
     * the account changed before the task ran. Advertiser ads send the event with token196 through
     * securePost. Other ads report only clicks, as a direct ad_click with their id. Failures are
     * ignored.
     */
    static void event(MainActivity a, JSONObject ad, String event) {
        long user = a.app.user() == null ? 0L : a.app.user().optLong("id"), epoch = a.app.accountEpoch;
        a.app.controls.execute(() -> {
            try {
                if (!AdsUi.owner(a, user, epoch)) return;
                if ("advertiser".equals(ad.optString("type"))) a.app.securePost(a.j("action", "event", "event", event, "token", ad.optString("token196")), null, "/advertiser-api.php");
                else if ("click".equals(event)) a.app.post(a.j("action", "ad_click", "kind", "direct", "id", ad.optLong("id")));
            } catch (Exception ignored) {}
        });
    }

    static void inline(MainActivity a, LinearLayout p, long messageId) {
        if (AdOptions.hidden(a.app, messageId)) return;
        JSONObject ad = AdStore.find(a.app, messageId), policy = a.app.state.optJSONObject("advertising_status");
        // The ad is skipped when QuotaPolicy.inline rejects it. An ad without archived118 is also
        // skipped when the status policy is missing or not eligible.
        if (!QuotaPolicy.inline(ad) || (!ad.optBoolean("archived118") && (policy == null || !policy.optBoolean("eligible")))) return;

        LinearLayout card = a.row();
        // The card is forced left-to-right so the media column sits on the left, and the text
        // column is switched back to right-to-left below. Clipping to the outline keeps the image
        // inside the rounded background.
        card.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR); card.setTag("native-saved-ad"); card.setMinimumHeight(a.dp(112)); card.setBackground(a.shape(a.surface, 16, a.line));
        // Both URLs pass through QuotaPolicy.https. An empty result means no media column for
        // mediaUrl and no click handler for target.
        card.setClipToOutline(true); card.setGravity(Gravity.CENTER_VERTICAL); String target = QuotaPolicy.https(ad.optString("target_url")), mediaUrl = QuotaPolicy.https(ad.optString("media_url"));
        ImageView img = new ImageView(a); img.setScaleType(ImageView.ScaleType.CENTER_CROP); img.setContentDescription("تصویر تبلیغ");
        FrameLayout media = new FrameLayout(a); media.setTag("ad-media");
        // A bounds-only decode first rejects empty images or any side over 16000 px. inSampleSize
        // then doubles until the longest side divided by it is at most 1200: a 4000 px side goes
        // 1, 2, 4, giving 1000. The bitmap is set only if the owner still matches and the image is
        // attached; otherwise it is recycled.
        if (!mediaUrl.isEmpty()) { media.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); card.addView(media, a.lp(100, ViewGroup.LayoutParams.MATCH_PARENT)); long user = a.app.user().optLong("id"), epoch = a.app.accountEpoch; a.app.mediaIo.execute(() -> { try { byte[] b = AdStore.image(a.app, user, messageId, ad); BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(b, 0, b.length, o); if (o.outWidth < 1 || o.outHeight < 1 || o.outWidth > 16000 || o.outHeight > 16000) return; o.inSampleSize = 1; while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 1200) o.inSampleSize *= 2; o.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o); a.app.main.post(() -> { if (AdsUi.owner(a, user, epoch) && img.isAttachedToWindow()) img.setImageBitmap(bitmap); else if (bitmap != null) bitmap.recycle(); }); } catch (Exception ignored) {} }); }

        LinearLayout text = a.col(); text.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        a.pad(text, 12, 10); text.setClipToPadding(false); card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String domain = ad.optString("brand");
        if (domain.isEmpty() && !target.isEmpty()) { try { domain = new URI(target).getHost().replaceFirst("^www\\.", ""); } catch (Exception ignored) {} }
        LinearLayout top = a.row();
        top.setClipChildren(false); top.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = a.text(domain, 10, a.muted);
        brand.setSingleLine(true); brand.setEllipsize(TextUtils.TruncateAt.END); brand.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        brand.setTag("ad-address-left"); brand.setTranslationY(-a.dp(3)); top.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView label = a.text("تبلیغات", 7, a.muted); label.setSingleLine(true); label.setIncludeFontPadding(false); label.setLineSpacing(0f, 1f); a.pad(label, 3, 1);
        label.setBackground(a.shape(a.surface, 3, a.line)); label.setTag("ad-label-right"); label.setTranslationY(-a.dp(2)); LinearLayout.LayoutParams labelParams = a.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.rightMargin = 0; top.addView(label, labelParams);
        Glyph menu = new Glyph(a, "ad-more-vertical", a.ink); menu.setTranslationX(a.dp(3)); menu.setTranslationY(-a.dp(2));
        menu.setContentDescription("Ad options"); menu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); UiPolish.buttonRole(menu); menu.setFocusable(true); menu.setTag("ad-menu"); menu.setOnClickListener(v -> AdOptions.popup(a, menu, card, ad, messageId));
        // The label opens the same options popup as the menu glyph, giving a second, larger touch
        // target.
        label.setOnClickListener(v -> AdOptions.popup(a, menu, card, ad, messageId)); label.setFocusable(true); label.setContentDescription("گزینه‌های تبلیغ"); UiPolish.buttonRole(label);
        top.addView(menu, a.lp(20, ViewGroup.LayoutParams.MATCH_PARENT)); a.add(text, top);
        a.gap(text, 3); TextView title = a.bold(ad.optString("title"), 12); title.setLineSpacing(0, 1.05f); a.add(text, title);
        TextView body = a.text(ad.optString("body"), 11, a.muted); body.setLineSpacing(0, 1.05f); a.add(text, body);
        // The click event is sent on a background executor, so opening the target externally is
        // not delayed by the network.
        if (!target.isEmpty()) { card.setOnClickListener(v -> { event(a, ad, "click"); a.external(target); }); card.setFocusable(true); card.setContentDescription(domain + "؛ " + ad.optString("title") + "؛ " + ad.optString("body") + "؛ باز کردن تبلیغ"); UiPolish.buttonRole(card); }
        a.gap(p, 10); p.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keeps the media column at most 30% of the available width.
        View.OnLayoutChangeListener sizeMedia = (view, left, newTop, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mediaUrl.isEmpty()) return;
            // Example: 500 px available gives 150 px at 30%, which stays under dp(118) on a
            // density of 3 (354 px). Layout params are reset only when the width changes, so
            // layout does not loop.
            int available = p.getWidth() - p.getPaddingLeft() - p.getPaddingRight();
            if (available <= 0) return;
            int width = Math.min(a.dp(118), (int) (available * .30f));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) media.getLayoutParams();
            if (params.width != width) { params.width = width; media.setLayoutParams(params); }
        };
        // This listener keeps the media column sized whenever the card is laid out again.
        card.addOnLayoutChangeListener(sizeMedia);
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            // The layout listener is removed on detach, so it stops resizing the card after the
            // card leaves the window.
            @Override public void onViewDetachedFromWindow(View view) { card.removeOnLayoutChangeListener(sizeMedia); }
        });
        // A first manual call runs after the card is posted, once p has a measured width, because
        // before layout the width is zero and the listener returns early.
        card.post(() -> sizeMedia.onLayoutChange(card,0,0,0,0,0,0,0,0));

        // Reports a view once at least half of the card stays visible for 1.1 seconds.
        String token = ad.optString("token196");
        // Views are tracked only for non-archived118 advertiser ads whose token is 64 lowercase
        // hex characters and not already in nativeAdViews. The set's add result also stops a
        // second card from reporting the same token.
        if (!ad.optBoolean("archived118") && "advertiser".equals(ad.optString("type")) && token.matches("[a-f0-9]{64}") && !a.app.nativeAdViews.contains(token)) card.post(new Runnable() { long since = 0; @Override public void run() {
            // Polling stops silently when the card is detached, hidden or the activity is
            // destroyed, and it is not restarted by this code.
            if (!card.isAttachedToWindow() || card.getVisibility()!=View.VISIBLE || a.isDestroyed()) return;
            // The card's area is computed as a long, and at least half must be visible: a 1000x300
            // card needs 150000 visible pixels.
            Rect visible = new Rect(); boolean shown = a.foreground && card.getGlobalVisibleRect(visible) && visible.height() * visible.width() >= ((long) card.getHeight() * card.getWidth() / 2);
            // Any poll where the card is not shown resets since, so the 1.1 seconds must be
            // continuous. Polls run every 300 ms.
            if (!shown) since = 0; else {
                if (since == 0) since = SystemClock.elapsedRealtime();
                if (SystemClock.elapsedRealtime() - since >= 1100) { if (a.app.nativeAdViews.add(token)) event(a, ad, "view"); return; }
            }
            card.postDelayed(this, 300);
        }});
    }

    /**
     * Follows at most four redirects by hand. Each Location is resolved against the current URL
     * and passed through QuotaPolicy.https, and an empty result ends the loop. Only a 200 response
     * with an image/ content type is read, capped at 5 MiB by readLimited. Other statuses or too
     * many redirects throw IOException, and every connection is closed in finally.
     */
    static byte[] media(String url) throws Exception { for (int redirect=0; redirect<4; redirect++) { HttpURLConnection c=(HttpURLConnection)new java.net.URL(url).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Accept","image/*"); try { int code=c.getResponseCode(); if (code>=300 && code<400) { url=QuotaPolicy.https(new java.net.URL(new java.net.URL(url), c.getHeaderField("Location")).toString()); if (url.isEmpty()) break; continue; } if (code!=200 || !String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT).startsWith("image/")) throw new IOException(); try (InputStream in=c.getInputStream()){ return TimesApp.readLimited(in,5*1024*1024);} } finally { c.disconnect(); } } throw new IOException(); }

    /**
     * Ignored while busy, while a video dialog is open, or when signed out. The dialog opens only
     * if the same account is still signed in and the activity is in the foreground when
     * ad_reward_start returns.
     */
    static void reward(MainActivity a) { if (a.app.busy || a.videoDialog != null || a.app.user() == null) return; a.capture(); a.hideKeyboard(); long user = a.app.user().optLong("id"), epoch = a.app.accountEpoch; a.app.execute("در حال آماده‌سازی ویدیو…", () -> a.app.post(a.j("action", "ad_reward_start")), data -> { if (owner(a, user, epoch) && a.foreground) new Reward(a, data, user, epoch).show(); }); }
    /**
     * One rewarded-video session. closed is set on dismiss, sending allows one progress request at
     * a time, ended marks playback completion, finalSent marks a successful complete report, and
     * lastSent throttles reports.
     */
    static final class Reward {
        final MainActivity a; final JSONObject data; final long uid, epoch; final Dialog dialog; final VideoView video; final TextView note; final TextView claim;
        boolean closed=false,sending=false,ended=false,finalSent=false; long lastSent=0; int duration=0;
        /**
         * The claim button stays disabled until the final progress report succeeds.
         */
        Reward(MainActivity activity, JSONObject response, long owner, long generation) { a=activity; data=response; uid=owner; epoch=generation; dialog=new Dialog(a.dialogContext()); video=new VideoView(a); note=a.text("ویدیو را تا پایان تماشا کنید. سقف ماهانه حفظ می‌شود.",14,a.ink); claim=a.button("ریست مصرف و ادامه",true,this::finish); claim.setEnabled(false); claim.setTag("reward-claim"); }
        /**
         * Every callback of the session checks this guard before touching the UI or sending a
         * request.
         */
        boolean valid() { return !closed && owner(a,uid,epoch) && a.foreground; }
        /**
         * Registering as videoDialog stops reward from opening a second dialog, and dismissal
         * clears the field only if it still holds this dialog. Videos shorter than 5 s or longer
         * than 20 min get a note and never start. The error listener returns true, which stops
         * VideoView from showing its own error dialog. The window is min(screen width - 24dp,
         * 600dp) wide, with a height of -2, which is WRAP_CONTENT.
         */
        void show() { String media = QuotaPolicy.https(data.optString("media_url")); if (media.isEmpty()) { a.toast("نشانی ویدیو معتبر نیست."); return; } a.videoDialog=dialog; LinearLayout root=a.col(); a.pad(root,18,18); root.setBackgroundColor(a.surface); a.add(root,a.bold(data.optString("title","ویدیوی پاداش‌دار"),19)); a.gap(root,8); a.add(root,note); a.gap(root,12); root.addView(video,a.lp(ViewGroup.LayoutParams.MATCH_PARENT,210)); a.gap(root,10); a.add(root,claim); a.add(root,a.button("بستن",false,dialog::dismiss)); ScrollView scroll=new ScrollView(a); scroll.addView(root); dialog.setContentView(scroll); dialog.setOnDismissListener(d->{closed=true; video.stopPlayback(); video.removeCallbacks(tick); if(a.videoDialog==dialog)a.videoDialog=null;}); dialog.show(); dialog.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-a.dp(24),a.dp(600)),-2); video.setOnPreparedListener(mp->{duration=mp.getDuration(); if(duration<5000||duration>1200000){note.setText("مدت ویدیو معتبر نیست؛ می‌توانید تا بازنشانی سهمیه صبر کنید."); return;} mp.setLooping(false); video.start(); video.post(tick);}); video.setOnCompletionListener(mp->{ended=true; progress(true);}); video.setOnErrorListener((mp,what,extra)->{note.setText("دریافت ویدیو انجام نشد. برای بررسی سهمیه، وضعیت حساب را تازه کنید."); return true;}); video.setVideoURI(Uri.parse(media)); }
        /**
         * Runs every 500 ms. It dismisses the dialog once the session turns invalid and reports
         * progress while playing. After the video ends, it retries a failed final report at most
         * every 3 s.
         */
        final Runnable tick=new Runnable(){@Override public void run(){if(!valid()){if(!closed)dialog.dismiss();return;} if(video.isPlaying())progress(false); else if(ended&&!finalSent&&!sending&&SystemClock.elapsedRealtime()-lastSent>=3000)progress(true); video.postDelayed(this,500);}};
        /**
         * Reports that are not final are limited to one per 2.8 s. Position is sent in seconds,
         * with the full duration when complete: a 30000 ms video sends 30.0 and 30.0. If the video
         * ended while a partial report was in flight, the final report is sent right after it.
         */
        void progress(boolean complete) { if(!valid()||sending||duration<5000||(complete&&finalSent))return; long now=SystemClock.elapsedRealtime(); if(!complete&&now-lastSent<2800)return; lastSent=now; sending=true; double position=(complete?duration:video.getCurrentPosition())/1000.0; a.app.controls.execute(()->{Exception error=null; try{if(!owner(a,uid,epoch))return; a.app.post(a.j("action","ad_reward_progress","nonce",data.optString("nonce"),"position",position,"duration",duration/1000.0));}catch(Exception e){error=e;} final Exception failure=error; a.app.main.post(()->{sending=false; if(!valid())return; if(failure!=null)note.setText(a.app.message(failure)); else if(complete){finalSent=true; claim.setEnabled(true); note.setText("ویدیو کامل شد؛ برای بازنشانی سهمیه دکمهٔ زیر را بزنید.");} if(ended&&!finalSent&&!complete)progress(true);});}); }
        /**
         * Runs only after the final report succeeded. On failure the note shows the error and the
         * exception is rethrown for execute to handle. On success the returned status replaces
         * advertising_status before the refresh. The delayed Runnable re-enables claim once the
         * app is no longer busy, so a failed claim can be retried; after dismissal, valid fails
         * and it stops.
         */
        void finish() { if(!valid()||!ended||!finalSent||a.app.busy)return; claim.setEnabled(false); a.app.execute("در حال بازنشانی سهمیه…",()->{JSONObject r; try{r=a.app.post(a.j("action","ad_reward_finish","nonce",data.optString("nonce")));}catch(Exception e){a.app.main.post(()->{if(valid())note.setText(a.app.message(e));}); throw e;} if(owner(a,uid,epoch)){if(r.optJSONObject("status")!=null)a.app.state.put("advertising_status",r.getJSONObject("status")); try{a.app.refreshNow();}catch(Exception ignored){}} return r;}, r->{if(owner(a,uid,epoch)){dialog.dismiss(); a.toast("مصرف کوتاه‌مدت بازنشانی شد؛ مصرف ماهانه حفظ شد.");}}); claim.postDelayed(new Runnable(){@Override public void run(){if(!valid())return; if(a.app.busy)claim.postDelayed(this,500); else claim.setEnabled(true);}},1000); }
    }
}
