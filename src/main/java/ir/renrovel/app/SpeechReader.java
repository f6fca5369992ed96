/*
 * Reads a chat result aloud by passing two lambdas to activity.app.execute. The first posts the
 * text for speech, checks the returned chunks and writes each decoded chunk to a temp file in the
 * cache directory. The second takes transient audio focus and starts play, which plays the files
 * one after another. Every callback carries the generation value captured at start, and stop
 * increments it, so callbacks from an older run only delete their own files. stop also releases
 * the player, gives up focus and deletes the played files; update re-renders while the activity is
 * alive.
 */
package ir.renrovel.app;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeechReader {
    final MainActivity activity;
    final AudioManager audio;
    final ArrayList<File> files = new ArrayList<>();
    MediaPlayer player;
    AudioFocusRequest focus;
    /**
     * Each callback compares this to its captured token. It is volatile so that the check inside
     * the work lambda sees increments made by stop.
     */
    volatile int generation = 0;
    /**
     * Position in files of the chunk now playing; stop resets it to 0.
     */
    int index = 0;
    /**
     * Id of the result being loaded or played, and 0 when idle; it lets a second press on the same
     * result act as stop.
     */
    long messageId = 0;
    boolean loading = false, playing = false;
    String status = "";

    SpeechReader(MainActivity activity) {
        this.activity = activity;
        this.audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    void toggle(final JSONObject result) {
        if (!AccessUi.require(activity, "speech")) return;
        // Pressing the same message again while it loads or plays stops it instead of restarting
        // it.
        if (messageId == result.optLong("id") && (loading || playing)) { stop(); update(); return; }
        if (activity.app.busy) { activity.toast("تا پایان درخواست صبر کنید."); return; }
        if (!activity.app.feature("speech_enabled")) {
            activity.toast("خوانش پاسخ باید از تنظیمات سرویس صوتی سایت فعال شود.");
            return;
        }
        // stop runs before the token is read, so the incremented generation identifies this run
        // alone and any earlier run's callbacks become stale.
        stop(); final int token = generation; messageId = result.optLong("id");
        loading = true; status = "در حال آماده‌کردن صدا…";
        // Files written by this run stay here until the callback moves them into files, so a stale
        // run deletes only what it wrote.
        final ArrayList<File> prepared = new ArrayList<>();
        activity.app.execute(status, () -> {
            // If any step fails, the files written so far are deleted. The exception is rethrown
            // only when the run is still current, so a stopped run ends without an error.
            try {
                JSONObject response = activity.app.post(activity.j("action", "speech",
                    "text", result.optString("text"), "request_id",
                    "speech_android_" + UUID.randomUUID(), "parent_request_id", result.optString("request_id")));
                JSONArray chunks = response.getJSONObject("speech").getJSONArray("chunks");
                // A response with no chunks, or more than 64, is rejected.
                if (chunks.length() == 0 || chunks.length() > 64) throw new IOException("صدای معتبر دریافت نشد.");
                long total = 0;
                for (int i = 0; i < chunks.length(); i++) {
                    // A stop during decoding deletes the files written so far; the callback will
                    // also see the stale token.
                    if (token != generation) { delete(prepared); return new JSONObject(); }
                    JSONObject chunk = chunks.getJSONObject(i);
                    String encoded = chunk.optString("audio_base64");
                    // There are three size limits: encoded text may not exceed 16 MiB per chunk, a
                    // decoded chunk may not be empty, and decoded bytes may not exceed 24 MiB
                    // across all chunks. For example, three 9 MiB chunks reach 27 MiB on the third
                    // and throw.
                    if (encoded.length() > 16 * 1024 * 1024) throw new IOException("حجم صدای پاسخ بیش از حد مجاز است.");
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                    total += bytes.length;
                    if (bytes.length == 0 || total > 24L * 1024 * 1024) throw new IOException("حجم صدای پاسخ بیش از حد مجاز است.");
                    String mime = chunk.optString("mime");
                    // The suffix comes from mime: a value containing "wav" gives .wav, one
                    // containing "ogg" gives .ogg, and anything else, including an empty string,
                    // gives .mp3.
                    File file = File.createTempFile("speech_",
                        mime.contains("wav") ? ".wav" : (mime.contains("ogg") ? ".ogg" : ".mp3"),
                        activity.getCacheDir());
                    prepared.add(file);
                    try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
                }
                return new JSONObject();
            } catch (Exception exception) { delete(prepared); if (token == generation) throw exception; return new JSONObject(); }
        }, value -> {
            // A stale run, or an activity that is finishing or destroyed, discards the prepared
            // files instead of playing them.
            if (token != generation || activity.isFinishing() || activity.isDestroyed()) { delete(prepared); return; }
            loading = false; files.addAll(prepared); prepared.clear();
            try {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> {
                        // Permanent or transient loss of focus stops this run. Other focus changes
                        // are ignored.
                        if (token == generation && (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) { stop(); update(); }
                    }).build();
                // A refused focus request becomes an exception, and the catch below stops the run
                // and shows a toast.
                if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    throw new IOException("پخش صدا اکنون در دسترس نیست.");
                playing = true; status = "در حال خواندن پاسخ"; play(token); update();
            } catch (Exception exception) {
                stop(); activity.toast("پخش صدا کامل نشد: " + activity.app.message(exception)); update();
            }
        });
    }

    /**
     * Plays files[index]. Completion releases that player, advances index and calls play again.
     * Once index passes the last file, stop deletes the files and resets the state.
     */
    void play(final int token) {
        if (token != generation) return;
        if (index >= files.size()) { stop(); update(); return; }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(files.get(index).getAbsolutePath());
            // The player == value check drops callbacks from a player that stop has already
            // released or replaced.
            player.setOnPreparedListener(value -> { if (token == generation && player == value) value.start(); });
            player.setOnCompletionListener(value -> {
                if (token != generation || player != value) return;
                value.release(); player = null; index++; play(token);
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((value, what, extra) -> {
                if (token == generation) { stop(); activity.toast("پخش صدا روی این دستگاه کامل نشد."); update(); }
                return true;
            });
            player.prepareAsync();
        } catch (Exception exception) { stop(); activity.toast(activity.app.message(exception)); update(); }
    }

    /**
     * Skips capture and render once the activity is finishing or destroyed.
     */
    void update() { if (!activity.isFinishing() && !activity.isDestroyed()) { activity.capture(); activity.render(); } }
    void stop() {
        // Incrementing generation first makes every pending callback of the current run stale
        // before its resources are released.
        generation++; loading = false; playing = false; status = ""; messageId = 0; index = 0;
        if (player != null) { player.release(); player = null; }
        if (focus != null) { audio.abandonAudioFocusRequest(focus); focus = null; }
        delete(files);
    }
    /**
     * The result of File.delete is not checked; the list is always cleared afterwards.
     */
    static void delete(ArrayList<File> items) { for (File item : items) item.delete(); items.clear(); }
}
