/*
 * Shows app.error as a closable banner at the top of the activity's content for up to 6 s. sync is
 * called to match the banner to the current error, and the expire runnable on the main handler
 * calls dismiss when time runs out. dismiss clears app.error only if it still equals the shown
 * text, so an error set meanwhile survives. destroy removes the banner and timer but leaves
 * app.error alone.
 */
package ir.renrovel.app;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ErrorNotice {
    /**
     * shown is the text the banner belongs to; deadline is the uptime in ms at which it expires.
     */
    final MainActivity activity; View banner; String shown = ""; long deadline; final Runnable expire = this::dismiss;
    ErrorNotice(MainActivity activity) { this.activity = activity; }

    void detach() { if (banner != null && banner.getParent() instanceof ViewGroup) ((ViewGroup)banner.getParent()).removeView(banner); banner = null; }

    void sync() {
        if (activity.isDestroyed()) return;
        String error = activity.app.error;
        // An empty error removes the banner and cancels the pending expiry.
        if (error.isEmpty()) { detach(); shown = ""; activity.app.main.removeCallbacks(expire); return; }
        // The 6 s timer restarts only when the text changes, so repeated syncs of one error don't
        // extend it; a new text replaces the shown banner.
        if (!error.equals(shown)) { shown = error; deadline = SystemClock.uptimeMillis() + 6000; detach(); }
        long delay = deadline - SystemClock.uptimeMillis();
        // A sync that comes 7 s after the error first appeared finds a negative delay and
        // dismisses it instead of redrawing it.
        if (delay <= 0) { dismiss(); return; }
        ViewGroup host = activity.findViewById(android.R.id.content);
        if (host == null) return;
        // Already attached to this host with this text, so nothing is rebuilt.
        if (banner != null && banner.getParent() == host) return;
        detach();
        LinearLayout row = activity.row(); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); activity.pad(row, 12, 6);
        row.setBackground(activity.shape(activity.surface, 16, activity.line)); row.setElevation(activity.dp(8));
        row.setTag("transient-error-notice");
        TextView text = activity.text(error, 13, activity.ink); text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View close = activity.icon("close", "بستن خطا", this::dismiss); close.setTag("dismiss-error-notice");
        row.addView(close, activity.lp(48, 48));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP); lp.leftMargin = lp.rightMargin = activity.dp(12);
        // The top margin adds the root's top padding so the banner sits below that padded area.
        lp.topMargin = activity.dp(8) + (activity.root == null ? 0 : activity.root.getPaddingTop()); host.addView(row, lp);
        // The timer is set for the remaining delay, so a rebuild after a detach keeps the original
        // expiry time.
        banner = row; activity.app.main.removeCallbacks(expire); activity.app.main.postDelayed(expire, delay);
    }

    void dismiss() { if (shown.equals(activity.app.error)) activity.app.error = ""; detach(); shown = ""; activity.app.main.removeCallbacks(expire); }
    void destroy() { detach(); activity.app.main.removeCallbacks(expire); }
}
