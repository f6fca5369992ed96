/*
 * Decides which links in a chat message may be opened or played, and turns the message's media
 * list and text into views and clickable spans. publicLink accepts only https links with a named
 * host, and video narrows that to a fixed list of six hosts. live picks out streams on those
 * hosts, and playable checks a media entry's time window in epoch seconds. sourceAllowed ties a
 * clicked link back to the message's own "media" entries, so a live link opens only while its
 * matching entry is playable. add builds image and video rows from that list, and links rewrites
 * Linkify's URL spans.
 */
package ir.renrovel.app;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnswerMedia {
    static boolean publicLink(String value) {
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null && uri.getUserInfo() == null
                    && !host.equalsIgnoreCase("localhost") && !host.endsWith(".local")
                    && !host.matches("[0-9.]+") && !host.contains(":");
        }
        catch (Exception ignored) { return false; }
    }
    static boolean live(String value) {
        if (!video(value)) return false;
        String host = Uri.parse(value).getHost(), path = Uri.parse(value).getPath();
        return host.contains("aparatsport") || path.contains("/live/") || path.endsWith("/live");
    }
    static boolean video(String value) {
        if (!publicLink(value)) return false;
        String host = Uri.parse(value).getHost();
        return Arrays.asList("aparat.com","www.aparat.com","aparatsport.ir","www.aparatsport.ir",
                "aparatsport.com", "www.aparatsport.com").contains(host);
    }
    /**
     * A missing field reads as 0, so a live link without valid_until is never playable. For
     * example, status "live" with valid_until = now + 60 passes, while a non-live video only needs
     * the first two checks to pass.
     */
    static boolean playable(JSONObject media) {
        long now = System.currentTimeMillis() / 1000;
        if (media.optLong("starts_at") > now && "scheduled".equals(media.optString("status"))) return false;
        if (media.optLong("ends_at") > 0 && media.optLong("ends_at") <= now) return false;
        return !live(media.optString("url")) || (Arrays.asList("live","scheduled").contains(media.optString("status"))
                && media.optLong("valid_until") > now);
    }
    /**
     * Public non-live links are always allowed. A live link is judged by the first media entry
     * whose url or source_url equals it, and it is refused when no entry matches.
     */
    static boolean sourceAllowed(JSONObject message, String value) {
        if (!publicLink(value)) return false;
        if (!live(value)) return true;
        JSONArray media = message.optJSONArray("media");
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            if (item != null && (value.equals(item.optString("url")) || value.equals(item.optString("source_url"))))
                return playable(item);
        }
        return false;
    }
    /**
     * Only the first three entries are read, and the image flag limits the output to one picture.
     * An image must be a base64 data URI under 2.8 million characters, and decoding or bitmap
     * errors are swallowed.
     */
    static void add(MainActivity a, LinearLayout parent, JSONObject message) {
        JSONArray media = message.optJSONArray("media");
        boolean image = false;
        for (int i = 0; media != null && i < Math.min(3, media.length()); i++) {
            JSONObject item = media.optJSONObject(i); if (item == null) continue;
            String value = item.optString("url"), title = item.optString("title", "رسانه");
            if ("image".equals(item.optString("type")) && !image && value.length() < 2_800_000
                    && value.matches("data:image/(jpeg|png|webp|gif);base64,[A-Za-z0-9+/]+={0,2}")) try {
                byte[] bytes = Base64.decode(value.substring(value.indexOf(',')+1), Base64.DEFAULT);
                ImageView preview = new ImageView(a); preview.setAdjustViewBounds(true);
                preview.setImageBitmap(ChatTools.bitmap(bytes));
                preview.setContentDescription("تصویر از اینترنت: " + title);
                preview.setOnClickListener(v -> ChatTools.image(a, bytes, "RenroVel-web-image.png"));
                a.add(parent, preview);
                a.add(parent, a.text(title + " · تصویر از اینترنت", 12, a.muted)); image = true;
            } catch (Exception ignored) {}
            else if ("video".equals(item.optString("type")) && video(value)) {
                TextView button = a.button("▶ " + title, false, () -> {
                    if (playable(item)) MediaPlayerUi.open(a, item);
                    else a.toast("پخش هنوز شروع نشده، پایان یافته یا اعتبار بررسی آن تمام شده است.");
                });
                // playable is evaluated when the row is built to set the enabled state and
                // caption, then again on click.
                button.setEnabled(playable(item)); a.add(parent, button);
                a.add(parent, a.text(playable(item) ? "پخش در همین گفتگو" :
                        "پخش فعلاً در دسترس نیست؛ برای بررسی مجدد سؤال تازه بفرستید.", 12, a.muted));
            }
        }
    }
    /**
     * Clicks re-run sourceAllowed against the message at click time, so a live link can stop
     * opening after its validity window ends.
     */
    static CharSequence links(MainActivity a, CharSequence raw, final JSONObject message) {
        SpannableStringBuilder text = new SpannableStringBuilder(raw); Linkify.addLinks(text, Linkify.WEB_URLS);
        URLSpan[] original = text.getSpans(0, text.length(), URLSpan.class);
        // The spans are processed from the last to the first, so that replacing a label only
        // shifts text after the spans still to be handled.
        Arrays.sort(original, (x, y) -> Integer.compare(text.getSpanStart(y), text.getSpanStart(x)));
        for (URLSpan span : original) {
            final String url = span.getURL(); int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            text.removeSpan(span); String visible = text.subSequence(start, end).toString();
            if (visible.matches("(?i)^(https?://|www\\.).*") || visible.length() > 48) {
                String replacement = SourceLinks.label(url); text.replace(start, end, replacement); end = start + replacement.length();
            }
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    if (sourceAllowed(message, url)) a.external(url);
                    else a.toast("پیوند معتبر نیست یا اعتبار بررسی پخش پایان یافته است.");
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
    /**
     * Splits on whitespace, Unicode separators and U+FEFF, keeping tokens that contain a letter or
     * digit. For example, " hi , 3 " gives ["hi", "3"], and an empty string gives an empty list.
     */
    static List<String> words(String value) {
        ArrayList<String> out = new ArrayList<>();
        for (String token : value.trim().split("[\\s\\p{Z}\\uFEFF]+"))
            if (token.matches("(?s).*[\\p{L}\\p{N}].*")) out.add(token);
        return out;
    }
}
