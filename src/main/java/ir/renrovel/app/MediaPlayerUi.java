/*
 * Turns an Aparat or Aparat Sport page URL into an embed URL and plays it inside a dialog that
 * holds a WebView. open checks playability through AnswerMedia, and when embed returns an empty
 * string it opens the link outside the app instead. Otherwise it registers the dialog as both
 * activePanel and videoDialog. The WebView client lets a request through only when
 * AnswerMedia.publicLink accepts it, and hands public main-frame links to the external opener.
 * Dismissing the dialog tears the WebView down.
 */
package ir.renrovel.app;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Aparat player shown in a dialog; the WebView only loads public links and opens other pages externally. */
final class MediaPlayerUi {
    /**
     * Returns an empty string when AnswerMedia.video rejects the URL or no pattern matches, and
     * callers read that as "not embeddable".
     */
    static String embed(String url) {
        if (!AnswerMedia.video(url)) return "";
        Uri source = Uri.parse(url);
        String host = source.getHost();
        String path = source.getPath();
        if (host.contains("aparatsport")) {
            // Sport paths such as /m/xyz or /ml/xyz/extra keep only the id segment. A sport path
            // that fails this pattern returns an empty string and never reaches the Aparat
            // patterns.
            Matcher matcher = Pattern.compile("^/(?:m|ml)/([a-zA-Z0-9_-]{3,100})(?:/.*)?$").matcher(path);
            return matcher.matches() ? "https://www.aparatsport.com/m/" + matcher.group(1) + "/embed" : "";
        }
        // Accepts the short /v/, /embed/ and full videohash paths, so /v/abc123 and an already
        // embedded URL both map to the same .../videohash/abc123/vt/frame address.
        Matcher video = Pattern.compile("^/(?:v/|embed/|video/video/embed/videohash/)([a-zA-Z0-9]{3,32})(?:/vt/frame)?/?$").matcher(path);
        if (video.matches()) return "https://www.aparat.com/video/video/embed/videohash/" + video.group(1) + "/vt/frame";
        // The first pattern accepts /live/name or /embed/live/name, and the fallback accepts
        // /name/live.
        Matcher live = Pattern.compile("^/(?:embed/live/|live/)([a-zA-Z0-9_.-]{1,80})/?$").matcher(path);
        if (!live.matches()) live = Pattern.compile("^/([a-zA-Z0-9_.-]{1,80})/live/?$").matcher(path);
        return live.matches() ? "https://www.aparat.com/embed/live/" + live.group(1) : "";
    }

    static void open(MainActivity activity, JSONObject media) {
        // Taps are ignored while the app is busy.
        if (activity.app.busy) return;
        if (!AnswerMedia.playable(media)) { activity.toast("اعتبار بررسی پخش تمام شده یا پخش در دسترس نیست."); return; }
        String original = media.optString("url"), embed = embed(original);
        // A link that is playable but has no embed form opens outside the app rather than in the
        // player.
        if (embed.isEmpty()) { activity.external(original); return; }
        // Only one panel stays open at a time, so the previous panel is dismissed before this
        // dialog takes its place.
        if (activity.activePanel != null) activity.activePanel.dismiss();
        Dialog dialog = new Dialog(activity.dialogContext());
        activity.activePanel = dialog;
        activity.videoDialog = dialog;
        LinearLayout sheet = activity.col(); activity.pad(sheet, 12, 12); sheet.setBackgroundColor(activity.surface);
        activity.add(sheet, activity.bold(media.optString("title", "پخش ویدیو"), 17)); activity.gap(sheet, 12);

        WebView frame = new WebView(activity);
        frame.setBackgroundColor(activity.surface);
        WebSettings settings = frame.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are off and mixed content is refused, so the page loads only
        // network resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        frame.setWebChromeClient(new WebChromeClient());
        frame.setWebViewClient(new WebViewClient() {
            // Returning null lets WebView fetch normally. Any non-public URL gets an empty text
            // body instead, so it loads nothing.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return AnswerMedia.publicLink(request.getUrl().toString()) ? null :
                    new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String requested = request.getUrl().toString();
                // Returning false keeps video URLs inside the WebView. Every other navigation is
                // blocked, and only public main-frame links are passed on to the external opener.
                if (AnswerMedia.video(requested)) return false;
                if (request.isForMainFrame() && AnswerMedia.publicLink(requested)) activity.external(requested);
                return true;
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the crash as handled. The dialog is closed because this
                // WebView can no longer be used.
                dialog.dismiss(); activity.toast("پخش‌کننده بسته شد؛ از پیوند منبع استفاده کنید."); return true;
            }
        });
        // A height of 0 with weight 1 makes the player fill whatever space the title and buttons
        // leave.
        sheet.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.add(sheet, activity.button("بازکردن در سایت منبع", false, () -> {
            // Playability is checked again at click time rather than relying on the earlier check.
            if (AnswerMedia.playable(media)) activity.external(original);
        }));
        activity.add(sheet, activity.button("بستن پخش‌کننده", false, dialog::dismiss));
        dialog.setContentView(sheet);
        dialog.setOnDismissListener(d -> {
            // Loading about:blank before destroy stops playback. The identity check keeps the
            // reference to a newer dialog intact when an older one closes.
            frame.stopLoading();
            frame.loadUrl("about:blank");
            frame.destroy();
            if (activity.videoDialog == dialog) activity.videoDialog = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        // The size is set after show, making the window 24dp narrower and 80dp shorter than the
        // screen.
        if (window != null) window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(24),
            activity.getResources().getDisplayMetrics().heightPixels - activity.dp(80));

        String template = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>html,body{margin:0;height:100%;background:#111}iframe{border:0;width:100%;height:100%}</style>"
            + "<iframe title='RenroVel video' src='" + embed + "' allow='fullscreen; encrypted-media; picture-in-picture' allowfullscreen referrerpolicy='strict-origin-when-cross-origin'></iframe>";
        // The base URL gives the wrapper page an https Aparat origin, which the iframe's referrer
        // policy then reports.
        frame.loadDataWithBaseURL("https://www.aparat.com/", template, "text/html", "UTF-8", null);
    }
}
