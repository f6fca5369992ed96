/*
 * Adds thumbnails of the images that the signed-in user attached to their own chat message. Each
 * distinct image id gets a placeholder view at once. Its vault bytes are then decoded with
 * downsampling on the mediaIo pool, and the view is sized on the main thread. Every callback first
 * checks current(), which compares the captured user id and accountEpoch and confirms that the
 * activity and view are still alive, so late results after a sign-out or account switch are
 * dropped. Tapping a shown thumbnail reads the full bytes again and hands them to ChatTools.image.
 */
package ir.renrovel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SentImage {
  /**
   * A null record is not an image. Otherwise either an image/ mime prefix or a known extension
   * counts, case-insensitively.
   */
  static boolean image(JSONObject meta) {
    // optString gives an empty string for a missing key, so a record with neither key fails. The
    // name pattern is anchored at the end, so "a.png.txt" is rejected.
    return meta != null && (meta.optString("mime").toLowerCase(Locale.ROOT).startsWith("image/")
      || meta.optString("name").toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|webp|gif|heic|heif)$"));
  }

  /**
   * Bounds are read first. The sample size doubles until the longest side is at most 768, so
   * 3000px gives 4, which yields 750.
   */
  static Bitmap thumbnail(byte[] data) {
    // Null or empty input returns null before any decoding.
    if (data == null || data.length == 0) return null;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // In bounds-only mode no bitmap is built; only outWidth and outHeight are filled, and sizes
    // below 1 mean nothing could be read.
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
    BitmapFactory.Options decode = new BitmapFactory.Options();
    decode.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 768) decode.inSampleSize *= 2;
    decode.inJustDecodeBounds = false;
    // Decoding can still return null, and add() then hides the placeholder.
    return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
  }

  static void add(MainActivity a, LinearLayout box, JSONObject m) {
    // Only the signed-in user's own messages show sent images.
    if (!"user".equals(m.optString("role")) || a.app.user() == null) return;
    JSONArray files = m.optJSONArray("file_ids");
    if (files == null) return;
    // Captured so async work can detect a sign-out or account switch.
    long user = a.app.user().optLong("id");
    long epoch = a.app.accountEpoch;
    // Duplicates are tracked per message only, so the same file on two messages shows on both.
    HashSet<String> seen = new HashSet<>();
    for (int i = 0; i < files.length(); i++) {
      String id = files.optString(i);
      // The metadata is looked up in the workspace's files list; an id with no entry gives null.
      JSONObject meta = a.app.file(id);
      // Duplicate ids are skipped even when their metadata is missing. A null meta fails image().
      if (!seen.add(id) || !image(meta)) continue;
      String name = meta.optString("name");
      // Vault key is per user and file id.
      String vaultName = "private_file_" + user + "_" + id;
      ImageView image = new ImageView(a);
      image.setTag("sent-image");
      image.setContentDescription("عکس ارسالی: " + name + "؛ نمایش کامل تصویر");
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setAdjustViewBounds(false);
      image.setBackground(a.shape(a.surface, 16, a.line));
      image.setClipToOutline(true);
      // Full-width 180dp placeholder until the bitmap size is known.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(180));
      lp.gravity = Gravity.RIGHT;
      lp.bottomMargin = a.dp(8);
      image.setMaxWidth(a.dp(224));
      box.addView(image, lp);
      a.app.mediaIo.execute(() -> {
        Bitmap bitmap;
        try { bitmap = thumbnail(a.app.vault.get(vaultName)); }
        catch (Exception e) { bitmap = null; }
        final Bitmap ready = bitmap;
        // View changes must happen on the main thread, so the result is posted through the app's
        // main handler.
        a.app.main.post(() -> {
          // Stale results are recycled because they will never be shown.
          if (!current(a, image, user, epoch)) {
            if (ready != null) ready.recycle();
            return;
          }
          if (ready == null) {
            // GONE rather than INVISIBLE frees the 180dp placeholder's space in the message box.
            image.setVisibility(View.GONE);
            return;
          }
          // Width limit is 84% of (screen minus 40dp) minus 24dp, clamped to 100..224dp. Height
          // limit is 220dp. Small images scale up: a 100x100 image with limits 224 and 220 becomes
          // 220x220.
          float widthLimit = Math.min(a.dp(224), Math.max(a.dp(100), (int) ((a.getResources().getDisplayMetrics().widthPixels - a.dp(40)) * 0.84f) - a.dp(24)));
          // Taking the smaller of the two ratios keeps the aspect ratio and keeps both sides
          // within their limits; a 1000x500 bitmap with limits 224 and 220 scales by 0.224 to
          // 224x112.
          float scale = Math.min(widthLimit / ready.getWidth(), a.dp(220) / (float) ready.getHeight());
          LinearLayout.LayoutParams measured = (LinearLayout.LayoutParams) image.getLayoutParams();
          // Rounding a very thin image could give 0, so each side is kept at least 1px.
          measured.width = Math.max(1, Math.round(ready.getWidth() * scale));
          measured.height = Math.max(1, Math.round(ready.getHeight() * scale));
          image.setLayoutParams(measured);
          image.setImageBitmap(ready);
          // On tap, the original bytes are read again off the main thread and shown only if the
          // view is still current.
          image.setOnClickListener(v -> a.app.mediaIo.execute(() -> {
            try {
              // A null result is ignored without a message; only an exception produces the toast.
              byte[] original = a.app.vault.get(vaultName);
              a.app.main.post(() -> {
                if (original != null && current(a, image, user, epoch)) ChatTools.image(a, original, name);
              });
            } catch (Exception e) {
              a.app.main.post(() -> {
                if (current(a, image, user, epoch)) a.toast("تصویر محلی در دسترس نیست.");
              });
            }
          }));
        });
      });
    }
  }

  /**
   * This is true only while the activity is neither finishing nor destroyed, the view is attached,
   * accountEpoch has not moved and the same user id is signed in. Any false result makes the
   * caller drop its work.
   */
  static boolean current(MainActivity a, View v, long user, long epoch) {
    return !a.isFinishing() && !a.isDestroyed() && v.isAttachedToWindow() && epoch == a.app.accountEpoch
      && a.app.user() != null && a.app.user().optLong("id") == user;
  }
}
