/*
 * Holds the inline ads shown under chat messages. find prefers a live ad in app.nativeAds and
 * otherwise falls back to a copy stored on a message under local_ad118. snapshot builds that
 * stored copy, and image downloads the ad's picture once and caches it in the vault under a key
 * made from the user and message ids. QuotaPolicy.inline decides both what may be archived and
 * which archived copy find may return. image depends on key() accepting the ids and on
 * QuotaPolicy.https yielding a non-empty address.
 */
package ir.renrovel.app;

import android.graphics.BitmapFactory;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdStore {
    /**
     * Ids that are not positive throw, so image() fails before touching the vault.
     */
    static String key(long user, long messageId) {
        if (user <= 0 || messageId <= 0) throw new IllegalArgumentException();
        // For user 5 and message 42 the key is private_ad118_5_42; the underscore between the ids
        // keeps pairs such as (1, 23) and (12, 3) from sharing a key.
        return "private_ad118_" + user + "_" + messageId;
    }

    /**
     * This gives null for ads that QuotaPolicy.inline rejects. Only the listed keys are copied,
     * and the copy is marked archived118.
     */
    static JSONObject snapshot(JSONObject ad) throws Exception {
        if (!QuotaPolicy.inline(ad)) return null;
        JSONObject result = new JSONObject();
        String[] keys = new String[]{
                "id", "type", "kind", "brand", "title", "body", "cta",
                "media_url", "target_url", "token196"};
        // Keys the ad lacks are skipped rather than written as null, so the copy holds only fields
        // the ad really had.
        for (String key : keys) if (ad.has(key)) result.put(key, ad.get(key));
        // The marker sets a stored copy apart from the live ad objects held in app.nativeAds.
        result.put("archived118", true);
        return result;
    }

    /**
     * Live ads come first. Otherwise the first message with this id whose local_ad118 passes
     * QuotaPolicy.inline is used. The result is null if nothing matches.
     */
    static JSONObject find(TimesApp app, long messageId) {
        JSONObject live = app.nativeAds.get(messageId);
        if (live != null) return live;
        // The loop calls length() on this directly, so app.array must give a non-null array.
        JSONArray conversations = app.array("conversations");
        for (int c = 0; c < conversations.length(); c++) {
            JSONObject conversation = conversations.optJSONObject(c);
            JSONArray messages = conversation == null ? null
                    : conversation.optJSONArray("messages");
            // The null check in the loop condition skips conversations that have no messages
            // array.
            for (int index = 0; messages != null && index < messages.length(); index++) {
                JSONObject message = messages.optJSONObject(index);
                if (message == null || message.optLong("id") != messageId) continue;
                JSONObject archived = message.optJSONObject("local_ad118");
                // When a message with this id fails the check, the search goes on, and later
                // messages with the same id are still tried.
                if (QuotaPolicy.inline(archived)) return archived;
            }
        }
        return null;
    }

    static byte[] image(TimesApp app, long user, long messageId, JSONObject local) throws Exception {
        // key() runs first, so ids of zero or below throw before the vault is read or anything is
        // downloaded.
        String key = key(user, messageId);
        byte[] stored = app.vault.get(key);
        // Bytes already in the vault are returned without being checked again.
        if (stored != null) return stored;
        String media = QuotaPolicy.https(local.optString("media_url"));
        // An empty result from QuotaPolicy.https means there is no address to load, and it is
        // reported as an IOException with no message.
        if (media.isEmpty()) throw new IOException();
        byte[] bytes = AdsUi.media(media);
        // Decoding only the bounds reads the dimensions without allocating pixels. Undecodable
        // data leaves them at -1, which is rejected.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // An image 1×1 up to 16000×16000 passes. An image 16001 pixels wide, or data that does not
        // decode, throws before anything is cached.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 16000 || bounds.outHeight > 16000) {
            throw new IOException("تصویر تبلیغ معتبر نیست");
        }
        // The vault is written only after the size check has passed.
        app.vault.put(key, bytes);
        return bytes;
    }
}
