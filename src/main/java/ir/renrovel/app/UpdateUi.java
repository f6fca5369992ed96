/*
 * Builds the software update panel from the fields of AppUpdates and rebuilds it whenever that
 * state changes. The panel shows the installed version, any available release with its size and
 * notes, status and error lines, and a progress bar. Its buttons check, download, resume, stop or
 * install. open registers a repaint Runnable as updates.observer, and fill wipes and redraws the
 * whole content from the current state each time. Every button action calls back into AppUpdates
 * (check, download, install) or raises its cancel flag, so the panel keeps no state of its own
 * beyond the captured views.
 */
package ir.renrovel.app;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** The software update panel over app.updates. */
final class UpdateUi {
    /**
     * Opens the panel and repaints it through updates.observer while it is open. Closing it drops
     * the observer, unless a newer panel has already put its own in place.
     */
    static void open(MainActivity activity) {
        AppUpdates updates = activity.app.updates;
        LinearLayout content = WorkspaceUi.panel(activity, "به‌روزرسانی نرم‌افزار", false);
        // The destroyed check keeps a late state change from building views into a dead activity's
        // layout.
        Runnable repaint = () -> { if (!activity.isDestroyed()) fill(activity, updates, content); };
        // Replacing the observer means only the most recently opened panel gets repaints.
        updates.observer = repaint;
        activity.activePanel.setOnDismissListener(dialog -> { if (updates.observer == repaint) updates.observer = null; });
        fill(activity, updates, content);
    }

    static void fill(MainActivity a, AppUpdates updates, LinearLayout c) {
        // Each call starts from an empty layout, so repeated repaints never stack duplicate rows.
        c.removeAllViews();
        // While a check or a download runs, both the check and the download/install buttons are
        // greyed out below.
        boolean busy = updates.checking || updates.downloading;
        a.add(c, a.text("نسخهٔ نصب‌شده: " + updates.installedName() + " (" + updates.installed() + ")", 14, a.ink));
        JSONObject release = updates.release();
        if (updates.available()) {
            a.gap(c, 12);
            LinearLayout card = a.card();
            a.add(card, a.bold("نسخهٔ جدید: " + release.optString("version_name") + " (" + release.optLong("version_code") + ")", 16));
            a.add(card, a.text(kb(release.optLong("size")), 12, a.muted));
            // optString gives an empty string for missing notes, so a release without notes adds
            // no empty line.
            if (!release.optString("release_notes").isEmpty()) a.add(card, a.text(release.optString("release_notes"), 13, a.ink));
            a.add(c, card);
        }
        if (!updates.status.isEmpty()) { a.gap(c, 12); a.add(c, a.text(updates.status, 14, a.ink)); }
        if (!updates.error.isEmpty()) { a.gap(c, 8); a.add(c, a.bold(updates.error, 14)); }
        // Reads as downloading || (received > 0 && received < total), so the bar also stays for a
        // download left partway, e.g. 300 of 1000 bytes after it stopped.
        if (updates.downloading || updates.received > 0 && updates.received < updates.total) {
            a.gap(c, 10);
            ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // Progress is in thousandths so small downloads still move the bar; for example, 512
            // of 2048 bytes gives 512*1000/2048 = 250. A total of zero or less shows 0 and avoids
            // dividing by zero.
            bar.setProgress(updates.total <= 0 ? 0 : (int) (updates.received * 1000 / updates.total));
            a.add(c, bar);
            a.add(c, a.text(kb(updates.received) + " از " + kb(updates.total), 12, a.muted));
        }
        a.gap(c, 16);
        TextView check = a.button(updates.checking ? "در حال بررسی…" : "بررسی نسخهٔ جدید", !updates.available(), () -> updates.check(true));
        enable(check, !busy);
        a.add(c, check);
        if (updates.downloading) {
            a.gap(c, 8);
            // Stopping only raises updates.cancel; nothing here waits for the download to end.
            a.add(c, a.button("توقف دریافت", false, () -> updates.cancel = true));
        } else if (updates.available()) {
            a.gap(c, 8);
            // ready is computed once per repaint and captured by the lambda, so the tap acts on
            // the file state as of the last repaint.
            boolean ready = updates.apk(release).isFile();
            // The label picks install when the finished APK exists, resume when the part file
            // holds bytes, and a fresh download otherwise.
            TextView action = a.button(ready ? "نصب نسخهٔ جدید" : updates.part(release).length() > 0 ? "ادامهٔ دریافت" : "دریافت نسخهٔ جدید", true,
                    () -> { if (ready) updates.install(a); else updates.download(); });
            enable(action, !busy);
            a.add(c, action);
        }
    }

    static void enable(TextView view, boolean on) { view.setEnabled(on); view.setAlpha(on ? 1 : .5f); }

    /**
     * Divides by 1024 and keeps one decimal, written in the Persian locale's digits; 1536 bytes
     * becomes 1.5 with that unit.
     */
    static String kb(long bytes) { return String.format(new Locale("fa"), "%.1f کیلوبایت", bytes / 1024.0); }
}
