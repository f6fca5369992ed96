/*
 * Builds tappable source rows under a message and swaps each row's placeholder icon for the site's
 * favicon. add() uses the message's sources array or, if it is missing or empty, up to eight https
 * URLs found in the text outside code; loadIcon() fetches and downsamples a favicon on the mediaIo
 * executor, caches it by host and posts it back to the main thread. iconBytes() and little() pull
 * an embedded image out of icon-directory data before decoding.
 */
package ir.renrovel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceLinks {
  /**
   * Shared by all rows: up to 64 decoded favicons keyed by host, counted per entry.
   */
  static final LruCache<String, Bitmap> icons = new LruCache<>(64);
  /**
   * Hosts already tried, so each is fetched at most once; after 64 hosts no new fetches start.
   */
  static final Set<String> attempted = Collections.synchronizedSet(new HashSet<>());

  static String label(String u) {
    return LinkLabel.shortName(u);
  }

  static void add(MainActivity a, LinearLayout box, JSONObject m) {
    JSONArray sources = m.optJSONArray("sources");
    if (sources == null || sources.length() == 0) {
      sources = new JSONArray();
      Matcher urls = Pattern.compile("https://[^\\s<>()\\[\\]\"]+")
        .matcher(m.optString("text").replaceAll("(?s)```.*?```|`[^`]*`", ""));
      while (urls.find() && sources.length() < 8) {
        String url = urls.group().replaceAll("[.,;!?،؛؟]+$", "");
        try { sources.put(new JSONObject().put("url", url)); }
        catch (Exception ignored) {}
      }
    }
    HashSet<String> seen = new HashSet<>();
    int count = 0;
    for (int i = 0; sources != null && i < sources.length() && count < 8; i++) {
      JSONObject src = sources.optJSONObject(i);
      if (src == null) continue;
      String u = src.optString("url");
      // Disabled, disallowed or repeated URLs are skipped and do not count toward the eight-row
      // limit.
      if (!src.optBoolean("link_enabled", true) || !AnswerMedia.sourceAllowed(m, u) || !seen.add(u)) continue;
      count++;
      LinearLayout row = a.row();
      row.setMinimumHeight(a.dp(44));
      a.pad(row, 8, 4);
      ImageView icon = new ImageView(a);
      // A glyph drawn into a 14 dp bitmap serves as placeholder until a favicon arrives.
      Bitmap mark = Bitmap.createBitmap(a.dp(14), a.dp(14), Bitmap.Config.ARGB_8888);
      Glyph glyph = new Glyph(a, "web", a.muted);
      glyph.layout(0, 0, a.dp(14), a.dp(14));
      glyph.draw(new Canvas(mark));
      icon.setImageBitmap(mark);
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(icon, a.lp(14, 14));
      TextView name = a.text(label(u), 12, a.accent);
      name.setTextDirection(View.TEXT_DIRECTION_LTR);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      a.pad(name, 8, 0);
      row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.setContentDescription(src.optString("title", label(u)) + " · " + u);
      row.setTooltipText(u);
      row.setFocusable(true);
      UiPolish.buttonRole(row);
      row.setOnClickListener(v -> {
        // The source check is repeated at tap time because its result can change after the row is
        // built.
        if (AnswerMedia.sourceAllowed(m, u)) a.external(u);
        else a.toast("اعتبار بررسی این پیوند تمام شده است.");
      });
      row.setOnLongClickListener(v -> { ChatTools.copy(a, u); return true; });
      a.add(box, row);
      loadIcon(a, icon, u);
    }
  }

  /**
   * Little-endian 32-bit read at o, e.g. bytes 10 00 00 00 give 16; a set top bit yields a
   * negative value.
   */
  static int little(byte[] b, int o) {
    return (b[o] & 255) | ((b[o + 1] & 255) << 8)
      | ((b[o + 2] & 255) << 16) | ((b[o + 3] & 255) << 24);
  }

  static byte[] iconBytes(byte[] b) {
    // Data not starting with these header bytes is returned unchanged for the decoder to try.
    if (b.length < 6 || b[0] != 0 || b[1] != 0 || b[2] != 1 || b[3] != 0) return b;
    int count = (b[4] & 255) | ((b[5] & 255) << 8);
    // Entries are 16 bytes after a 6-byte header, size at entry offset 8 and data offset at 12;
    // entry 2 starts at byte 38.
    for (int i = 0; i < Math.min(count, 64); i++) {
      int e = 6 + i * 16;
      if (e + 16 > b.length) break;
      int size = little(b, e + 8);
      int offset = little(b, e + 12);
      // The long cast keeps offset plus size from overflowing; sizes under 8 and negatives are
      // rejected.
      if (offset < 0 || size < 8 || offset > b.length - (long) size) continue;
      // The first entry whose data starts with these four bytes is returned; otherwise the whole
      // array is.
      if ((b[offset] & 255) == 137 && b[offset + 1] == 80
        && b[offset + 2] == 78 && b[offset + 3] == 71)
        return Arrays.copyOfRange(b, offset, offset + size);
    }
    return b;
  }

  static void loadIcon(MainActivity a, ImageView image, String u) {
    try {
      URI parsed = new URI(u);
      String host = parsed.getHost();
      // Only default or 443 ports proceed, since the icon URL is rebuilt from the host alone.
      if (parsed.getPort() != -1 && parsed.getPort() != 443) return;
      String iconUrl = "https://" + host + "/favicon.ico";
      Bitmap cached = icons.get(host);
      if (cached != null) { image.setImageBitmap(cached); return; }
      if (attempted.size() >= 64 || !attempted.add(host)) return;
      a.app.mediaIo.execute(() -> {
        try {
          // Any exception here abandons the icon and the placeholder stays.
          byte[] data = iconBytes(AdsUi.media(iconUrl));
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
          if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            data = AdsUi.media("https://" + host + "/apple-touch-icon.png");
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
          }
          if (bounds.outWidth < 1 || bounds.outHeight < 1) return;
          // Images over 4096 px on a side are never fully decoded.
          if (bounds.outWidth > 4096 || bounds.outHeight > 4096) return;
          BitmapFactory.Options sample = new BitmapFactory.Options();
          sample.inSampleSize = 1;
          // Doubles until the longer side is at most 64, e.g. 200 px needs 4 (200/2 is 100, 200/4
          // is 50).
          while (Math.max(bounds.outWidth, bounds.outHeight) / sample.inSampleSize > 64)
            sample.inSampleSize *= 2;
          Bitmap favicon = BitmapFactory.decodeByteArray(data, 0, data.length, sample);
          if (favicon == null) return;
          // Cached even if the row is gone, so later rows for this host reuse it.
          icons.put(host, favicon);
          a.app.main.post(() -> {
            if (!a.isDestroyed() && image.isAttachedToWindow()) image.setImageBitmap(favicon);
          });
        } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
  }
}
